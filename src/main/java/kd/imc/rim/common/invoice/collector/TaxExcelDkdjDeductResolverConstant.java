package kd.imc.rim.common.invoice.collector;

import java.util.Map;

/** Column titles of the tax bureau's withholding receipt deduct selection export and their field codes. */
public class TaxExcelDkdjDeductResolverConstant {

    private static final Map<String, String> INVOICE = TaxExcelResolverConstant.of("序号", "xh",
            "代扣代缴完税凭证号码,完税凭证号码", "invoiceNo", "填发日期", "invoiceDate", "被扣缴义务人识别号,被代扣代缴义务人识别号",
            "salerTaxNo", "被扣缴义务人名称,被代扣代缴义务人名称", "salerName", "金额,计税金额", "invoiceAmount", "税款金额", "totalTaxAmount",
            "有效抵扣税额", "effectiveTaxAmount", "是否勾选,勾选状态", "checkFlag", "勾选时间", "selectTime", "凭证状态,发票状态",
            "invoiceStatus");

    public static Map<String, String> getInvoiceResolver() {
        return INVOICE;
    }
}
