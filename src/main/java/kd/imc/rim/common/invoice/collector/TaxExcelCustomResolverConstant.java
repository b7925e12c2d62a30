package kd.imc.rim.common.invoice.collector;

import java.util.Map;

/**
 * Column titles of the tax bureau's customs payment (海关缴款书) export and their field codes; the
 * payment number is the invoice number.
 */
public class TaxExcelCustomResolverConstant {

    private static final Map<String, String> INVOICE = TaxExcelResolverConstant.of("序号", "xh",
            "海关缴款书号码,缴款书号码", "invoiceNo", "填发日期", "invoiceDate", "税款金额", "totalTaxAmount",
            "缴款单位人识别号,缴款单位人纳税人识别号", "buyerTaxNo", "缴款单位人名称", "buyerName", "有效抵扣税额", "effectiveTaxAmount",
            "发票状态,缴款书状态", "invoiceStatus", "发票来源", "invoiceSource");

    private static final Map<String, String> ITEM = TaxExcelResolverConstant.of("海关缴款书号码,缴款书号码", "invoiceNo",
            "税号", "taxnoInfo", "货物名称", "goodsName", "数量", "num", "单位", "unit", "完税价格", "unitPrice", "税率", "taxRate",
            "税款金额", "taxAmount");

    public static Map<String, String> getInvoiceResolver() {
        return INVOICE;
    }

    public static Map<String, String> getInvoiceResolverItem() {
        return ITEM;
    }
}
