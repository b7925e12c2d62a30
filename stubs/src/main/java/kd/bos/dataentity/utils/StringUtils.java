/* Stand-in for the kd.bos platform: string helpers. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, or an object whose text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || org.apache.commons.lang3.StringUtils.isBlank(o.toString());
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static String trimToEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean contains(String s, String search) {
        return org.apache.commons.lang3.StringUtils.contains(s, search);
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String defaultIfBlank(String s, String defaultStr) {
        return org.apache.commons.lang3.StringUtils.defaultIfBlank(s, defaultStr);
    }

    public static String lowerCase(String s) {
        return org.apache.commons.lang3.StringUtils.lowerCase(s);
    }
}
