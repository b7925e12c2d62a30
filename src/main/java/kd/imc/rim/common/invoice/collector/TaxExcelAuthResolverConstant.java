/*
 * Holds one title-to-code map per sheet of the statistics confirmation export. Each map is built
 * by withTaxpayer, so the three taxpayer and period pairs come ahead of the sheet's own columns.
 * The getters hand out these shared unmodifiable maps, which are built once when the class loads.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.Map;

/**
 * Column titles of the tax bureau's statistics confirmation (authenticate) export, per sheet, and
 * their field codes. Row 1 of each sheet names the taxpayer and the period with the same labels.
 */
public class TaxExcelAuthResolverConstant {

    /**
     * Title and code pairs, flat and in order, copied to the front of every sheet map so each
     * sheet reads its taxpayer labels the same way.
     */
    private static final String[] TAXPAYER = { "纳税人识别号", "buyerTaxNo", "纳税人名称", "buyerName", "税款所属期,所属期",
            "taxPeriod" };

    private static final Map<String, String> INVOICE = withTaxpayer("序号", "xh", "数电票号码,数电发票号码", "eleInvoiceNo",
            "发票代码", "invoiceCode", "发票号码", "invoiceNo", "开票日期", "invoiceDate", "销售方纳税人识别号,销方识别号", "salerTaxNo",
            "销售方纳税人名称,销方名称", "salerName", "金额", "invoiceAmount", "税额", "totalTaxAmount", "有效抵扣税额",
            "effectiveTaxAmount", "票种,发票票种", "invoiceType", "发票状态", "invoiceStatus", "勾选时间,勾选认证时间",
            "selectAuthenticateTime");

    /**
     * Unlike the withholding sheet, 税款金额 here reads into totalAmount, not totalTaxAmount.
     */
    private static final Map<String, String> CUSTOMS = withTaxpayer("序号", "xh", "海关缴款书号码,缴款书号码", "invoiceNo",
            "填发日期", "invoiceDate", "税款金额", "totalAmount", "有效抵扣税额", "effectiveTaxAmount", "勾选时间,勾选认证时间",
            "selectAuthenticateTime");

    private static final Map<String, String> WITHHOLDREMIT = withTaxpayer("序号", "xh", "代扣代缴完税凭证号码,完税凭证号码",
            "invoiceNo", "填发日期", "invoiceDate", "被扣缴义务人识别号,被代扣代缴义务人识别号", "salerTaxNo",
            "被扣缴义务人名称,被代扣代缴义务人名称", "salerName", "税款金额", "totalTaxAmount", "有效抵扣税额", "effectiveTaxAmount",
            "勾选时间,勾选认证时间", "selectAuthenticateTime");

    public static Map<String, String> getInvoiceResolver() {
        return INVOICE;
    }

    public static Map<String, String> getCustomsInvoiceResolver() {
        return CUSTOMS;
    }

    public static Map<String, String> getInvoiceWithholdremitInvoiceResolver() {
        return WITHHOLDREMIT;
    }

    /**
     * Needs an even count of arguments, since of reads them in pairs. The invoice sheet passes 26
     * strings; with the 6 of TAXPAYER that gives 32 strings, or 16 columns, with the taxpayer
     * titles first.
     */
    private static Map<String, String> withTaxpayer(String... titleAndCode) {
        String[] all = new String[TAXPAYER.length + titleAndCode.length];
        System.arraycopy(TAXPAYER, 0, all, 0, TAXPAYER.length);
        System.arraycopy(titleAndCode, 0, all, TAXPAYER.length, titleAndCode.length);
        return TaxExcelResolverConstant.of(all);
    }
}
