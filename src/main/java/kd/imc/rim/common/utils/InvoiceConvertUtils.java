/*
 * Classifies invoices by code and number and converts recognised values. checkInvoiceType maps a
 * code's length and digit positions to an enum's getAwsType value, and the sale-list and VAT
 * checks test numeric type codes. The blockchain checks share one rule that differs only by code
 * prefix. changeCurrency is the one member that reads stored data, looking up bd_currency.
 */
package kd.imc.rim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票类型、号码的判断与转换
 */
public class InvoiceConvertUtils {

    /** 可带销货清单（详见清单）的类型 */
    private static final Long[] SALE_LIST_TYPES = { InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
            InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(), InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
            InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(),
            InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode() };

    /**
     * 根据发票代码、号码判断发票云类型：
     * <ul>
     * <li>无代码、20位号码：数电票，按数电专票处理；</li>
     * <li>10位代码：第8位 1、2、5、7 为专票，其余为普票；</li>
     * <li>12位代码、首位为 0：末两位 11 电子普票、12 通行费电子普票、13 电子专票、06/07 卷票、17 二手车，其余为普票；</li>
     * <li>12位代码、首位非 0：第8位为 2 是机动车发票，其余按普票。</li>
     * </ul>
     * 无代码且号码不是20位时为 null。
     */
    public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
        String code = StringUtils.trimToEmpty(invoiceCode);
        if (code.isEmpty()) {
            // The number is trimmed first, so a 20-digit number with surrounding spaces still
            // counts as a fully digital invoice.
            if (checkElectronicNo(StringUtils.trimToEmpty(invoiceNo))) {
                return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType();
            }
            return null;
        }
        if (code.length() == 10) {
            // Index 7 is the 8th digit; for code 3100172130 it is '1', so the result is special
            // paper.
            char b = code.charAt(7);
            if (b == '1' || b == '2' || b == '5' || b == '7') {
                return InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
            }
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType();
        }
        if (code.length() == 12) {
            if (code.charAt(0) == '0') {
                // The last two digits choose the type; for code 031001900111 they are "11", which
                // gives ordinary electronic.
                switch (code.substring(10)) {
                    case "11":
                        return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType();
                    case "12":
                        return InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
                    case "13":
                        return InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType();
                    case "06":
                    case "07":
                        return InputInvoiceTypeEnum.ORDINARY_ROLL.getAwsType();
                    case "17":
                        return InputInvoiceTypeEnum.USEDCAR_INVOICE.getAwsType();
                    default:
                        return InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType();
                }
            }
            // A 12-digit code that starts with a non-zero digit and has any 8th digit but '2'
            // drops through to the ordinary-paper result below.
            if (code.charAt(7) == '2') {
                return InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
            }
        }
        // Codes of any other length, such as 8 or 11 digits, also end here as ordinary paper.
        return InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType();
    }

    /**
     * 数电票号码：20位数字
     */
    public static boolean checkElectronicNo(String electronicNo) {
        // StringUtils.isNumeric rejects a sign or decimal point, so only a 20-character run of
        // digits passes.
        return electronicNo != null && electronicNo.length() == 20 && StringUtils.isNumeric(electronicNo);
    }

    public static boolean isVatInvoiceType(Long invoiceType) {
        return InputInvoiceTypeEnum.isVatType(invoiceType);
    }

    public static boolean isSaleListInvoiceType(Long invoiceType) {
        if (invoiceType == null) {
            return false;
        }
        for (Long type : SALE_LIST_TYPES) {
            // Long.equals compares values, which keeps boxed codes outside the small-integer cache
            // correct where == would fail.
            if (type.equals(invoiceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 深圳区块链电子发票：12位代码，地区 4403，第9位为 9（如 144031909110），8位号码
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
        // The prefix holds a leading '1' before region 4403; in 144031909110 index 8 is '9' and
        // the code starts with 14403, so with an 8-digit number it matches.
        return isBlockChain(invoiceCode, invoiceNo, "14403");
    }

    /**
     * 云南区块链电子发票：规则同上，地区 53
     */
    public static boolean isYunNanBlockchain(String invoiceCode, String invoiceNo) {
        return isBlockChain(invoiceCode, invoiceNo, "153");
    }

    private static boolean isBlockChain(String invoiceCode, String invoiceNo, String prefix) {
        String code = StringUtils.trimToEmpty(invoiceCode);
        String no = StringUtils.trimToEmpty(invoiceNo);
        // Both values are trimmed, so padded input matches; the numeric test keeps letters out of
        // the 12 characters.
        return code.length() == 12 && StringUtils.isNumeric(code) && code.startsWith(prefix)
                && code.charAt(8) == '9' && no.length() == 8;
    }

    /**
     * 识别出的币种（编码或名称）转币别名称，按 bd_currency 的编码或名称匹配；匹配不到时原样返回，空值返回 null
     */
    public static Object changeCurrency(String currencyCode) {
        if (StringUtils.isBlank(currencyCode)) {
            return null;
        }
        String value = currencyCode.trim();
        // One value is matched against either field, so both "CNY" and a stored currency name
        // resolve to the same row.
        QFilter filter = new QFilter("number", "=", value).or("name", "=", value);
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[] { filter });
        // A row whose name is empty is treated like no match, so the trimmed input comes back.
        if (currency == null || StringUtils.isEmpty(currency.getString("name"))) {
            return value;
        }
        return currency.getString("name");
    }
}
