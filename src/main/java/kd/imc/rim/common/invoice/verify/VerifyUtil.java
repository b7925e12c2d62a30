/*
 * Turns a bill's invoice records into the JSON maps the display and the verification read.
 * verifyBySerialNos loads the current tenant's invoice heads, copies fields through the HEAD_KEYS
 * table, maps the type code and date, and marks each invoice against the expense date; items()
 * adds goods lines when asked. verifyByMainIds resolves ids to serial numbers, delegates to
 * verifyBySerialNos, then appends the not yet checked invoices.
 * queryInvoiceDynamicObjectBySerialNos returns the raw records instead. isPersonInvoice reads a
 * record-style map with snake_case keys.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Invoices of a bill as the display and the verification read them.
 */
public class VerifyUtil {

    /**
     * Pairs of {record field, JSON key}. total_tax_amount is listed twice, so each invoice carries
     * the same value under both totalTaxAmount and taxAmount.
     */
    private static final String[][] HEAD_KEYS = { { "serial_no", "serialNo" }, { "invoice_code", "invoiceCode" },
            { "invoice_no", "invoiceNo" }, { "invoice_amount", "invoiceAmount" }, { "total_tax_amount", "totalTaxAmount" },
            { "total_tax_amount", "taxAmount" }, { "total_amount", "totalAmount" }, { "buyer_name", "buyerName" },
            { "buyer_tax_no", "buyerTaxNo" }, { "saler_name", "salerName" }, { "saler_tax_no", "salerTaxNo" },
            { "check_status", "checkStatus" }, { "invoice_status", "invoiceStatus" }, { "expense_status", "expenseStatus" },
            { "remark", "remark" } };

    private VerifyUtil() {
    }

    /**
     * The invoices of the current tenant with these serial numbers, with the standard keys and the
     * invoice cloud's type code as invoiceType; with withItems the goods lines as items. An invoice
     * dated after param's expenseDate (a Date or yyyy-MM-dd) is marked with verifyDate "0".
     */
    public static JSONArray verifyBySerialNos(Map<String, Object> param, List<String> serialNos, boolean withItems) {
        JSONArray result = new JSONArray();
        Object expenseDate = param == null ? null : param.get("expenseDate");
        // A Date is used as it is, while null or blank text leaves billDate null, so no invoice
        // gets a verifyDate key. Other text is parsed by DateUtils.stringToDate.
        Date billDate = expenseDate instanceof Date ? (Date) expenseDate
                : expenseDate == null || expenseDate.toString().trim().isEmpty() ? null
                        : DateUtils.stringToDate(expenseDate.toString().trim());
        for (DynamicObject head : InvoiceQueryService.loadBySerialNo("rim_invoice", TenantUtils.getTenantNo(), serialNos)) {
            JSONObject invoice = new JSONObject();
            for (String[] key : HEAD_KEYS) {
                invoice.put(key[1], head.get(key[0]));
            }
            // The type is read once because it gives both the invoice cloud's code here and the
            // detail entity that items() reads the lines from.
            long type = head.getLong("invoice_type");
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(type));
            Date invoiceDate = head.getDate("invoice_date");
            invoice.put("invoiceDate", DateUtils.format(invoiceDate));
            if (billDate != null && invoiceDate != null) {
                // Date.after is strict, so an invoice at the same instant as the expense date gets
                // "1". One a day later gets "0".
                invoice.put("verifyDate", invoiceDate.after(billDate) ? "0" : "1");
            }
            if (withItems) {
                invoice.put("items", items(type, head.getString("serial_no")));
            }
            result.add(invoice);
        }
        return result;
    }

    private static JSONArray items(long type, String serialNo) {
        JSONArray items = new JSONArray();
        // Goods lines live in the entity of the invoice's type, not in rim_invoice. A null tenant
        // is passed here because the head was already filtered by tenant.
        String entity = InputInvoiceTypeEnum.getEntity(type);
        for (DynamicObject detail : InvoiceQueryService.loadAllBySerialNo(entity, null, Collections.singletonList(serialNo))) {
            for (DynamicObject row : detail.getDynamicObjectCollection("items")) {
                JSONObject item = new JSONObject();
                // Every property of the line's type becomes a key named by
                // StringUtils.toCamelCase, so the item keys follow the line entity's own fields.
                row.getDataEntityType().getProperties().forEach(p -> item.put(StringUtils.toCamelCase(p.getName()), row.get(p.getName())));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The invoices with these serial numbers, each as {main: rim_invoice, detail: the type's record
     * with its lines, file: rim_invoice_file (when there is one)}; with currentTenantOnly only the
     * current tenant's.
     */
    public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> serialNos,
            boolean currentTenantOnly) {
        List<Map<String, DynamicObject>> result = new java.util.ArrayList<>();
        // With currentTenantOnly false no tenant number is passed to the loader.
        String tenantNo = currentTenantOnly ? TenantUtils.getTenantNo() : null;
        for (DynamicObject head : InvoiceQueryService.loadBySerialNo("rim_invoice", tenantNo, serialNos)) {
            Map<String, DynamicObject> invoice = new java.util.HashMap<>(4);
            invoice.put("main", head);
            List<String> serial = Collections.singletonList(head.getString("serial_no"));
            DynamicObject[] details = InvoiceQueryService.loadAllBySerialNo(
                    InputInvoiceTypeEnum.getEntity(head.getLong("invoice_type")), null, serial);
            // Only the first record is kept if several share the serial number. When there is
            // none, the key is left out rather than set to null.
            if (details.length > 0) {
                invoice.put("detail", details[0]);
            }
            DynamicObject[] files = InvoiceQueryService.loadBySerialNo("rim_invoice_file", null, serial);
            if (files.length > 0) {
                invoice.put("file", files[0]);
            }
            result.add(invoice);
        }
        return result;
    }

    /**
     * verifyBySerialNos for the pool's invoices with these ids, followed by the not yet checked ones
     * (rim_invoice_uncheck ids) with their face data and checkStatus "0".
     */
    public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> invoiceIds, List<Long> uncheckInvoiceIds,
            boolean withItems) {
        JSONArray result = new JSONArray();
        if (invoiceIds != null && !invoiceIds.isEmpty()) {
            List<String> serialNos = new java.util.ArrayList<>(invoiceIds.size());
            // Ids are turned into serial numbers first, because verifyBySerialNos looks invoices
            // up by serial number. An id with no rim_invoice row adds nothing.
            kd.bos.servicehelper.QueryServiceHelper.query("rim_invoice", "serial_no",
                    new kd.bos.orm.query.QFilter("id", "in", invoiceIds).toArray())
                    .forEach(row -> serialNos.add(row.getString("serial_no")));
            result.addAll(verifyBySerialNos(param, serialNos, withItems));
        }
        if (uncheckInvoiceIds != null && !uncheckInvoiceIds.isEmpty()) {
            // Not yet checked invoices only have face data, so they get no buyer or seller, no
            // verifyDate and no items, even with withItems. checkStatus "0" tells them apart from
            // pool invoices.
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("rim_invoice_uncheck",
                    "serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_amount,check_code",
                    new kd.bos.orm.query.QFilter("id", "in", uncheckInvoiceIds).toArray())) {
                JSONObject invoice = new JSONObject();
                invoice.put("serialNo", row.getString("serial_no"));
                invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(row.getLong("invoice_type")));
                invoice.put("invoiceCode", row.getString("invoice_code"));
                invoice.put("invoiceNo", row.getString("invoice_no"));
                invoice.put("invoiceDate", DateUtils.format(row.getDate("invoice_date")));
                invoice.put("invoiceAmount", row.get("invoice_amount"));
                invoice.put("totalAmount", row.get("total_amount"));
                invoice.put("checkCode", row.getString("check_code"));
                invoice.put("checkStatus", "0");
                result.add(invoice);
            }
        }
        return result;
    }

    /** Whether the invoice was issued to a person: a buyer named without a tax number. */
    public static boolean isPersonInvoice(Map<String, Object> invoice) {
        // The keys are snake_case, so a map from verifyBySerialNos (buyerName, buyerTaxNo) always
        // yields false here.
        Object buyerName = invoice == null ? null : invoice.get("buyer_name");
        Object buyerTaxNo = invoice == null ? null : invoice.get("buyer_tax_no");
        // Both values are trimmed first. A tax number made only of spaces still counts as missing,
        // while a blank name counts as no buyer.
        return buyerName != null && !buyerName.toString().trim().isEmpty()
                && (buyerTaxNo == null || buyerTaxNo.toString().trim().isEmpty());
    }

}
