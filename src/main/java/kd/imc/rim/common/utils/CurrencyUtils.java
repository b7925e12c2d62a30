/*
 * Looks up a currency's amount precision in bd_currency, falling back to two decimals, and builds
 * a DecimalFormat pattern with that many decimal places; the two methods share no state.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别精度
 */
public class CurrencyUtils {

    /** 未找到币别或未设精度时的金额精度 */
    private static final int DEFAULT_AMT_PRECISION = 2;

    /**
     * 币别（bd_currency）的金额精度 amtprecision
     */
    public static int getAmtPrecision(Long currencyId) {
        // A null or zero id names no currency, so the query is skipped.
        if (currencyId == null || currencyId == 0L) {
            return DEFAULT_AMT_PRECISION;
        }
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision",
                new QFilter[] { new QFilter("id", "=", currencyId) });
        // A missing row or an empty amtprecision also falls back to two rather than reading null
        // as a number.
        if (currency == null || currency.get("amtprecision") == null) {
            return DEFAULT_AMT_PRECISION;
        }
        return currency.getInt("amtprecision");
    }

    /**
     * DecimalFormat pattern for the precision: 2 gives "0.00", 0 or less gives "0".
     */
    public static String getFormatByPrecision(int precision) {
        if (precision <= 0) {
            return "0";
        }
        // For precision 3 the loop appends three zeros after "0.", giving "0.000".
        StringBuilder format = new StringBuilder("0.");
        for (int i = 0; i < precision; i++) {
            format.append('0');
        }
        return format.toString();
    }
}
