package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Amounts: lenient conversion to BigDecimal and formatting.
 */
public class BigDecimalUtil {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * The value as a BigDecimal: ZERO for null, blank or "null" text; numbers and numeric text
     * converted. Other text throws NumberFormatException.
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        String text = value.toString().trim();
        if (StringUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
            return ZERO;
        }
        return new BigDecimal(text);
    }

    /** The amount with two decimals, rounded half up ("12.50"); null counts as zero. */
    public static String format(BigDecimal value) {
        return transDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The amount in the DecimalFormat pattern, rounded half up; null counts as zero. */
    public static String format(BigDecimal value, String pattern) {
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(transDecimal(value));
    }
}
