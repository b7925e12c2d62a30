package kd.imc.rim.file.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * Amounts of the file module: lenient conversion to BigDecimal.
 */
public class BigDecimalUtil {

    /**
     * The value as a BigDecimal: ZERO for null, blank or "null" text; numbers and numeric text
     * converted. Other text throws NumberFormatException.
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        if (StringUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }
}
