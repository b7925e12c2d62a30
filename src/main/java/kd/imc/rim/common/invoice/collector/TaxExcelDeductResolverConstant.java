/*
 * Holds a single title-to-code map for the deduct selection sheet, built once by
 * TaxExcelResolverConstant.of and shared through its getter.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.Map;

/** Column titles of the tax bureau's deduct / not-deduct selection export and their field codes. */
public class TaxExcelDeductResolverConstant {

    /**
     * Besides the invoice columns, this map reads the selection state (checkFlag, selectTime,
     * notDeductibleType) and redLockFlag.
     */
    private static final Map<String, String> INVOICE = TaxExcelResolverConstant.of("序号", "xh", "数电票号码,数电发票号码",
            "eleInvoiceNo", "发票代码", "invoiceCode", "发票号码", "invoiceNo", "开票日期", "invoiceDate",
            "销售方纳税人识别号,销方识别号", "salerTaxNo", "销售方纳税人名称,销方名称", "salerName", "购买方纳税人识别号,购方识别号",
            "buyerTaxNo", "金额", "invoiceAmount", "税额", "totalTaxAmount", "有效抵扣税额", "effectiveTaxAmount",
            "票种,发票票种", "invoiceType", "发票状态", "invoiceStatus", "发票来源", "invoiceSource", "发票风险等级", "invoiceRiskLevel",
            "是否勾选,勾选状态", "checkFlag", "勾选时间", "selectTime", "不抵扣原因", "notDeductibleType", "红字锁定标志", "redLockFlag");

    public static Map<String, String> getInvoiceResolver() {
        return INVOICE;
    }
}
