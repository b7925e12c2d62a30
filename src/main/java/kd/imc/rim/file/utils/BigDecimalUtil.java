package kd.imc.rim.file.utils;

import java.math.BigDecimal;

/**
 * Amounts of the file module: lenient conversion to BigDecimal, as the common module's BigDecimalUtil.
 */
public class BigDecimalUtil {

    /**
     * The value as a BigDecimal: ZERO for null, blank or "null" text; numbers and numeric text
     * converted. Other text throws NumberFormatException.
     */
    public static BigDecimal transDecimal(Object value) {
        return kd.imc.rim.common.utils.BigDecimalUtil.transDecimal(value);
    }
}
