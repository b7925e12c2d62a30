package kd.imc.rim.common.invoice.collector;

import java.util.Map;

/** Column titles of the tax bureau's customs payment deduct selection export and their field codes. */
public class TaxExcelHkjkDeductResolverConstant {

    private static final Map<String, String> INVOICE = TaxExcelResolverConstant.of("序号", "xh",
            "海关缴款书号码,缴款书号码", "invoiceNo", "填发日期", "invoiceDate", "税款金额", "totalAmount", "有效抵扣税额",
            "effectiveTaxAmount", "缴款单位人识别号,缴款单位人纳税人识别号", "buyerTaxNo", "缴款单位人名称", "buyerName",
            "是否勾选,勾选状态", "checkFlag", "勾选时间", "selectTime", "缴款书状态,发票状态", "invoiceStatus");

    public static Map<String, String> getInvoiceResolver() {
        return INVOICE;
    }
}
