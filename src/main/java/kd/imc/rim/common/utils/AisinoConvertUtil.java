package kd.imc.rim.common.utils;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Converts invoices of the tax-disk channel (its short field names) to the standard invoice fields.
 */
public class AisinoConvertUtil {

    /**
     * One invoice of the channel's invoicesData as the standard fields: code, number (the payment
     * form number for customs forms), date, type (cloud type of fplx), amounts, parties, status,
     * selection flag, purpose, period and select time. Empty input gives an empty object.
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject invoice) {
        JSONObject newInvoice = new JSONObject();
        if (invoice == null || invoice.isEmpty()) {
            return newInvoice;
        }
        String fplx = invoice.getString("fplx");
        if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
            newInvoice.put("invoiceCode", "");
            newInvoice.put("invoiceNo", invoice.getString("jkshm"));
            newInvoice.put("customDeclarationNo", invoice.getString("jkshm"));
        } else {
            newInvoice.put("invoiceCode", StringUtils.defaultString(invoice.getString("fpdm")));
            newInvoice.put("invoiceNo", invoice.getString("fphm"));
        }
        newInvoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(fplx)));
        newInvoice.put("invoiceDate", invoice.getString("kprq"));
        newInvoice.put("invoiceAmount", invoice.get("je"));
        newInvoice.put("totalTaxAmount", invoice.get("se"));
        newInvoice.put("effectiveTaxAmount", invoice.get("yxse"));
        newInvoice.put("salerTaxNo", invoice.getString("xfsbh"));
        newInvoice.put("salerName", invoice.getString("xfmc"));
        newInvoice.put("buyerTaxNo", invoice.getString("gfsbh"));
        newInvoice.put("buyerName", invoice.getString("gfmc"));
        newInvoice.put("invoiceStatus", invoice.getString("fpzt"));
        newInvoice.put("authenticateFlag", invoice.getString("gxzt"));
        newInvoice.put("deductionPurpose", invoice.getString("yt"));
        newInvoice.put("notDeductibleType", invoice.getString("bdkyy"));
        newInvoice.put("taxPeriod", StringUtils.defaultIfEmpty(invoice.getString("skssq"), invoice.getString("sqskssq")));
        newInvoice.put("selectTime", StringUtils.defaultIfEmpty(invoice.getString("gxsj"), invoice.getString("wcsj")));
        return newInvoice;
    }
}
