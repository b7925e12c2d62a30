package kd.imc.rim.file.utils;

/**
 * Text helpers of the file module.
 */
public class StrUtil {

    /** The value's text, "" for null. */
    public static String nullToEmpty(Object value) {
        return value == null ? "" : value.toString();
    }
}
