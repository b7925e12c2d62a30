package kd.imc.rim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters of an organisation, one row per parameter in entity rim_sys_param.
 */
public class SysParamUtil {

    private static final String ENTITY = "rim_sys_param";

    /** Whether rim_sys_param (org, param_key, param_value) of the org holds "1" or "true" for the key. */
    public static boolean getSysParamByOrgId(Long orgId, String key) {
        String value = getValue(orgId, key);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** Whether the comma-separated param_value of rim_sys_param (org, param_key) holds the value. */
    public static boolean isHitValue(Long orgId, String key, String value) {
        String paramValue = getValue(orgId, key);
        if (paramValue == null) {
            return false;
        }
        for (String item : paramValue.split(",")) {
            if (item.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** param_value of rim_sys_param (org, param_key) of the org, or null when absent. */
    public static Object getParamValue(Long orgId, String key) {
        return getValue(orgId, key);
    }

    private static String getValue(Long orgId, String key) {
        if (orgId == null || StringUtils.isEmpty(key)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "param_value",
                new QFilter("org.id", "=", orgId).and("param_key", "=", key).toArray());
        return row == null ? null : row.getString("param_value");
    }
}
