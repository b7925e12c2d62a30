/* Stand-in for the kd.bos platform: organisation lookups. */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    /** System property kd.bos.rootOrgId, else the platform's conventional root org id 100000. */
    public static long getRootOrgId() {
        return Long.parseLong(System.getProperty("kd.bos.rootOrgId", "100000"));
    }
}
