package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/** Rules of the tax recording (entering invoices into the books at the tax authority). */
public class RecordedConstant {

    /** Digits of a fully-digital invoice's number. */
    private static final int ETAX_INVOICE_NO_LENGTH = 20;

    private static final String OPERATE_REVOKE = "recorded_revoke";

    /** rim_select_log.select_type of a recording batch. */
    private static final String SELECT_TYPE_RECORDED = "9";

    /** tax_recorded_status while the tax authority handles a recording. */
    private static final String RECORDING = "11";

    /**
     * null when the e-invoice number is usable for recording; else the error reply. A
     * fully-digital invoice needs a 20-digit number, its own or the e-tax invoice number.
     */
    public static JSONObject checkEleNo(String invoiceNo, String etaxInvoiceNo, Integer awsInvoiceType, String codeGroup) {
        if (awsInvoiceType == null || !InputInvoiceTypeEnum.isEleByAwsType(String.valueOf(awsInvoiceType))) {
            return null;
        }
        String number = StringUtils.isNotEmpty(etaxInvoiceNo) ? etaxInvoiceNo : invoiceNo;
        if (number == null || number.length() != ETAX_INVOICE_NO_LENGTH || !StringUtils.isNumeric(number)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票“%1$s”的数电票号码不正确。", "RecordedConstant_13", "imc-rim-common"), codeGroup));
        }
        return null;
    }

    /** The recorded statuses (the tax authority's codes): recorded with income-tax deduction, recorded without. */
    public static String[] getAlreadyRecordedStatus() {
        return new String[] {"02", "03"};
    }

    /** Not recorded, recording revoked, or never asked (blank). */
    public static String[] getNotRecordedStatus() {
        return new String[] {"01", "06", " "};
    }

    /**
     * The invoices to record or revoke (rim_invoice rows) by buyer tax number: {taxNo: {invoices}}.
     * A revoke asks for "06"; a recording for the config's tax_recorded_purpose when purposeFromConfig
     * is "1", else the invoice's own purpose. The period is the invoice's recorded period, else the
     * month it was booked (account_date), else the current month. null when there is none.
     */
    public static JSONObject createRecordedParamNew(DynamicObjectCollection invoices, String operateType,
            String purposeFromConfig, DynamicObject config) {
        if (invoices == null || invoices.isEmpty()) {
            return null;
        }
        String configPurpose = "1".equals(purposeFromConfig) && config != null ? config.getString("tax_recorded_purpose") : null;
        boolean revoke = OPERATE_REVOKE.equals(operateType);
        JSONObject param = new JSONObject();
        for (DynamicObject row : invoices) {
            String taxNo = row.getString("buyer_tax_no");
            String awsType = InputInvoiceTypeEnum.getAwsType(DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type")));
            JSONObject invoice = new JSONObject();
            invoice.put("serialNo", row.getString("serial_no"));
            invoice.put("invoiceCode", row.getString("invoice_code"));
            invoice.put("invoiceNo", row.getString("invoice_no"));
            invoice.put("invoiceType", StringUtils.isNumeric(awsType) && StringUtils.isNotEmpty(awsType) ? Integer.valueOf(awsType) : null);
            Date invoiceDate = row.getDate("invoice_date");
            invoice.put("invoiceDate", invoiceDate == null ? null : DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
            invoice.put("dateRegError", "0");
            invoice.put("etaxInvoiceNo", row.getString("electronic_no"));
            invoice.put("preTaxRecordedStatus", row.getString("tax_recorded_status"));
            String purpose = revoke ? "06" : StringUtils.isNotEmpty(configPurpose) ? configPurpose : row.getString("tax_recorded_purpose");
            invoice.put("nextEntryMarkStatus", purpose);
            Date period = row.getDate("tax_recorded_period");
            if (period == null) {
                period = row.getDate("account_date") == null ? new Date() : row.getDate("account_date");
            }
            invoice.put("taxRecordedPeriod", DateUtils.format(period, "yyyyMM"));
            JSONObject group = param.getJSONObject(taxNo == null ? "" : taxNo);
            if (group == null) {
                group = new JSONObject();
                group.put("invoices", new JSONArray());
                param.put(taxNo == null ? "" : taxNo, group);
            }
            group.getJSONArray("invoices").add(invoice);
        }
        return param;
    }

    /**
     * A submitted recording batch (param: taxNo, orgId, operateType, selectOperaTypeAuto, invoices,
     * result with data.batchNo) waits for its result: a handling rim_select_log row, an account per
     * invoice (deduction_purpose the asked status, pre_recorded_status the one before) and the
     * invoices marked as recording ("11"; an automatic run counts auto_recorded_num up).
     */
    public void dealInvoiceSuccess(JSONObject param, String operateType) {
        JSONObject data = param.getJSONObject("result") == null ? null : param.getJSONObject("result").getJSONObject("data");
        JSONArray invoices = param.getJSONArray("invoices");
        if (data == null || StringUtils.isEmpty(data.getString("batchNo")) || invoices == null || invoices.isEmpty()) {
            return;
        }
        String batchNo = data.getString("batchNo");
        String taxNo = param.getString("taxNo");
        String selectOperaType = StringUtils.isEmpty(param.getString("selectOperaTypeAuto")) ? "1" : param.getString("selectOperaTypeAuto");
        Date now = new Date();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("tax_no", taxNo);
        log.set("org", param.getLong("orgId"));
        log.set("batch_no", batchNo);
        log.set("task_no", batchNo);
        log.set("select_type", SELECT_TYPE_RECORDED);
        log.set("select_opera_type", selectOperaType);
        log.set("operate_type", operateType);
        log.set("bill_type", "0");
        log.set("total_num", invoices.size());
        log.set("success_num", 0);
        log.set("fail_num", 0);
        log.set("handle_status", "3");
        log.set("async_flag", "1");
        log.set("create_time", now);
        log.set("update_time", now);
        DynamicObject[] accounts = new DynamicObject[invoices.size()];
        Map<String, JSONObject> marks = new HashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
            account.set("batch_no", batchNo);
            account.set("serial_no", invoice.getString("serialNo"));
            account.set("tax_no", taxNo);
            account.set("invoice_code", invoice.getString("invoiceCode"));
            account.set("invoice_no", invoice.getString("invoiceNo"));
            account.set("electronic_no", invoice.getString("etaxInvoiceNo"));
            account.set("deduction_purpose", invoice.getString("nextEntryMarkStatus"));
            account.set("pre_recorded_status", invoice.getString("preTaxRecordedStatus"));
            account.set("select_opera_type", selectOperaType);
            account.set("select_status", OPERATE_REVOKE.equals(operateType) ? "0" : "1");
            account.set("handle_status", "3");
            account.set("select_result", "");
            account.set("tax_period", StringUtils.isEmpty(invoice.getString("taxRecordedPeriod")) ? null
                    : DateUtils.stringToDate(invoice.getString("taxRecordedPeriod"), "yyyyMM"));
            account.set("create_time", now);
            account.set("update_time", now);
            accounts[i] = account;
            JSONObject mark = new JSONObject();
            mark.put("period", account.get("tax_period"));
            marks.put(invoice.getString("serialNo"), mark);
        }
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {log});
                SaveServiceHelper.save(accounts);
                markRecording(marks, "2".equals(selectOperaType), OPERATE_REVOKE.equals(operateType));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** The invoices (head and detail) become "recording"; a recording also takes its period. */
    private static void markRecording(Map<String, JSONObject> marks, boolean auto, boolean revoke) {
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] heads = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, marks.keySet());
        Map<Long, List<String>> byType = new HashMap<>(4);
        for (DynamicObject head : heads) {
            byType.computeIfAbsent(DynamicObjectUtil.getDynamicObjectLongValue(head.get("invoice_type")), k -> new ArrayList<>(8))
                    .add(head.getString("serial_no"));
            if (auto) {
                head.set("auto_recorded_num", head.getInt("auto_recorded_num") + 1);
            }
        }
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(heads));
        for (Map.Entry<Long, List<String>> entry : byType.entrySet()) {
            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
            if (entity != null) {
                rows.addAll(Arrays.asList(InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue())));
            }
        }
        for (DynamicObject row : rows) {
            row.set("tax_recorded_status", RECORDING);
            if (!revoke) {
                row.set("tax_recorded_period", marks.get(row.getString("serial_no")).get("period"));
            }
            row.set("modifytime", new Date());
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Ends the page's polling for a recording result. */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        DeductionConstant.removeLoopLoginCache(pageCache);
    }
}
