/*
 * Polls channels for the outcome of select batches that were sent asynchronously, and applies that
 * outcome. querySelectResult asks the subclass's doSelect about one batch and matches the answer's
 * success and fail rows to the batch's rim_select_account rows by trimmed code and number. Success
 * rows are written to the invoices through DeductInvoiceOperateService, and failed invoices get
 * their previous flag back. The log is finished only when the channel lists no handling rows. The
 * protected helpers serve subclasses that poll recording batches: getSelectAccount,
 * getFailRecordedAccount, updateSuccessRecordedInfo and saveAccountRecorded load the accounts,
 * mark failures, write recorded status to invoice heads and details, and save the result in one
 * transaction.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Polls the result of a select batch sent asynchronously (a handling rim_select_log row): the
 * channel's success rows are written to the invoices and their accounts, its fail rows restore the
 * invoices; the log is done when nothing is handling any more.
 */
public abstract class AsyncDeductSelectService {

    /**
     * Fields that getSelectAccount loads. Unlike the shorter list in querySelectResult, it
     * includes invoice_date, electronic_no and pre_recorded_status, which the recording helpers
     * read.
     */
    private static final String ACCOUNT_FIELDS = "batch_no,serial_no,tax_no,invoice_type,invoice_code,invoice_no,electronic_no,"
            + "invoice_date,total_tax_amount,effective_tax_amount,deduction_purpose,select_opera_type,not_deductible_type,"
            + "select_status,select_result,handle_status,description,select_time,update_time,pre_recorded_status";

    /** The channel's answer for the batch {taxNo, batchNo, billType}: data{success, fail, handling}. */
    protected abstract JSONObject doSelect(Long orgId, JSONObject param);

    /**
     * A null or empty list does nothing.
     */
    public void queryAsyncSelectResultByBatchNo(List<String> batchNoList) {
        if (batchNoList == null || batchNoList.isEmpty()) {
            return;
        }
        // Only logs still handling ("3") are loaded, so a finished or failed batch number in the
        // list is skipped without notice.
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_select_log",
                "batch_no,tax_no,org,bill_type,operate_type,select_type,tax_period,handle_status,total_num,success_num,fail_num,description,update_time",
                new QFilter[] {new QFilter("batch_no", "in", batchNoList), new QFilter("handle_status", "=", "3")});
        // Logs are polled one after another, in the order they were loaded.
        for (DynamicObject log : logs) {
            querySelectResult(log);
        }
    }

    /**
     * One batch has three possible outcomes. If the channel is still handling, only update_time is
     * saved. If the call fails or returns no data, every account fails and its invoice flag is
     * restored. Otherwise the rows are matched and counted.
     */
    public void querySelectResult(DynamicObject selectLog) {
        String batchNo = selectLog.getString("batch_no");
        JSONObject param = new JSONObject();
        param.put("taxNo", selectLog.getString("tax_no"));
        param.put("batchNo", batchNo);
        param.put("billType", selectLog.getString("bill_type"));
        JSONObject result = doSelect(DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org")), param);
        // All accounts of the batch are loaded before the answer is judged, because both the
        // failure branch and the matching branch need them.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_select_account",
                "batch_no,serial_no,invoice_code,invoice_no,deduction_purpose,select_result,handle_status,effective_tax_amount,description,update_time",
                new QFilter[] {new QFilter("batch_no", "=", batchNo)});
        // Set on every path, so the log shows when it was last polled even when nothing else
        // changes.
        selectLog.set("update_time", new Date());
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            // STATUS_HANDLING means the channel has not finished, so the log is saved with only
            // the new update_time. A null result skips this check and is treated as a failure.
            if (result != null && ErrorType.STATUS_HANDLING.getCode().equals(result.getString("errcode"))) {
                SaveServiceHelper.save(new DynamicObject[] {selectLog});
                return;
            }
            // A null result gives an empty description. Otherwise the channel's text, cut to 100
            // characters, goes onto every account and onto the log.
            String description = result == null ? "" : result.getString("description");
            Map<String, String> restore = new HashMap<>(accounts.length);
            for (DynamicObject account : accounts) {
                account.set("select_result", "2");
                account.set("handle_status", "2");
                account.set("description", StringUtils.substring(description, 0, 100));
                // Collects each serial number with "1" or "0" so that recoverMainInvoiceStatus can
                // write all the flags back in one call after the loop.
                setFailInvoiceStatus(restore, account);
            }
            recoverMainInvoiceStatus(restore);
            selectLog.set("handle_status", "2");
            // fail_num counts every account of the batch; success_num is left as it was.
            selectLog.set("fail_num", accounts.length);
            selectLog.set("description", StringUtils.substring(description, 0, 100));
            // Accounts are saved before the log, in two separate save calls.
            SaveServiceHelper.save(accounts);
            SaveServiceHelper.save(new DynamicObject[] {selectLog});
            return;
        }
        JSONObject data = result.getJSONObject("data");
        // Keys are built from trimmed code and number; for example, code "044001" and number "123"
        // give "044001_123". If two accounts share a key, the later one replaces the earlier one
        // in the map.
        Map<String, DynamicObject> byNumber = new HashMap<>(accounts.length);
        for (DynamicObject account : accounts) {
            byNumber.put(getBillNo(account.getString("invoice_code"), account.getString("invoice_no"), param.getString("billType"), null), account);
        }
        String deductibleMode = selectLog.getString("operate_type");
        // The deductible mode gives the pair written to each invoice: left becomes
        // authenticate_flag, right becomes deduction_purpose.
        Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(deductibleMode);
        Date taxPeriod = selectLog.getDate("tax_period");
        JSONArray updates = new JSONArray();
        Map<String, String> restore = new HashMap<>(8);
        int successNum = 0;
        int failNum = 0;
        // Success rows are handled before fail rows. A row whose code and number match no account
        // is skipped and not counted.
        for (String group : new String[] {"success", "fail"}) {
            JSONArray rows = data.getJSONArray(group);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                DynamicObject account = byNumber.get(getBillNo(row.getString("invoiceCode"), row.getString("invoiceNo"), param.getString("billType"), null));
                if (account == null) {
                    continue;
                }
                // Any matched row, success or fail, marks its account handled ("1"). Accounts the
                // channel does not mention keep their handle_status.
                account.set("handle_status", "1");
                account.set("update_time", new Date());
                if ("success".equals(group)) {
                    successNum++;
                    account.set("select_result", "1");
                    JSONObject update = new JSONObject();
                    update.put("serial_no", account.getString("serial_no"));
                    update.put("authenticate_flag", purpose.getLeft());
                    update.put("deduction_purpose", purpose.getRight());
                    // The period is chosen in this order: the row's taxPeriod, then the log's
                    // tax_period formatted as yyyyMM, then DeductionConstant.getSkssq of the tax
                    // number.
                    String period = row.getString("taxPeriod");
                    update.put("tax_period", StringUtils.isNotEmpty(period) ? period
                            : taxPeriod == null ? DeductionConstant.getSkssq(selectLog.getString("tax_no")) : DateUtils.format(taxPeriod, "yyyyMM"));
                    // The channel's selectDate is kept as given; the current time is used when it
                    // is absent.
                    update.put("select_time", row.get("selectDate") == null ? new Date() : row.get("selectDate"));
                    update.put("effective_tax_amount", account.get("effective_tax_amount"));
                    // May replace the account's effective tax amount with the row's own value, and
                    // is the hook a subclass uses to add fields.
                    setUpdateInvoiceData(update, account, row, deductibleMode);
                    updates.add(update);
                } else {
                    failNum++;
                    account.set("select_result", "2");
                    account.set("description", StringUtils.substring(row.getString("description"), 0, 100));
                    // The restore flag depends on the sign of the deduction purpose; see
                    // setFailInvoiceStatus.
                    setFailInvoiceStatus(restore, account);
                }
            }
        }
        // Invoice updates and flag restores run before the counts are set and before the accounts
        // and log are saved.
        updateInvoiceData(selectLog.getString("tax_no"), updates, deductibleMode);
        recoverMainInvoiceStatus(restore);
        JSONArray handling = data.getJSONArray("handling");
        // The counts are overwritten with this poll's numbers, not added to those of earlier
        // polls.
        selectLog.set("success_num", successNum);
        selectLog.set("fail_num", failNum);
        // Only an empty or missing handling list marks the log done ("1"); otherwise handle_status
        // stays as loaded.
        if (handling == null || handling.isEmpty()) {
            selectLog.set("handle_status", "1");
        }
        SaveServiceHelper.save(accounts);
        SaveServiceHelper.save(new DynamicObject[] {selectLog});
    }

    /** Polls a recording batch; the channels that record override it. */
    public void queryRecordedCommitResult(DynamicObject selectLog) {
    }

    /** The accounts of the batch, keyed by getBillNo. */
    protected Map<String, DynamicObject> getSelectAccount(String batchNo, String billType) {
        // Unlike querySelectResult, this passes the bill type and invoice date to getBillNo so
        // that a subclass's key can use them; the base key ignores both.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_select_account", ACCOUNT_FIELDS,
                new QFilter[] {new QFilter("batch_no", "=", batchNo)});
        Map<String, DynamicObject> accountMap = new HashMap<>(accounts.length);
        for (DynamicObject account : accounts) {
            accountMap.put(getBillNo(account.getString("invoice_code"), account.getString("invoice_no"), billType,
                    account.getDate("invoice_date")), account);
        }
        return accountMap;
    }

    /** Key of a bill in a batch: its code and number (a customs or withholding bill has no other). */
    protected String getBillNo(String invoiceCode, String invoiceNo, String billType, Date invoiceDate) {
        // Null or blank parts become empty, so a bill with no code is keyed as "_" followed by its
        // number.
        return StringUtils.trimToEmpty(invoiceCode) + "_" + StringUtils.trimToEmpty(invoiceNo);
    }

    /** The account whose paper invoice carries this fully-digital number, or null. */
    protected DynamicObject getAccountByElectronicNo(Map<String, DynamicObject> accountMap, String invoiceNo) {
        // An empty number matches nothing. Otherwise the first account whose electronic_no equals
        // the number is returned, found by scanning every value.
        if (StringUtils.isEmpty(invoiceNo)) {
            return null;
        }
        for (DynamicObject account : accountMap.values()) {
            if (invoiceNo.equals(account.getString("electronic_no"))) {
                return account;
            }
        }
        return null;
    }

    /** The channel's description of a result row, as an account keeps it. */
    protected String getSelectMsg(JSONObject row) {
        // A missing description gives an empty string; otherwise the text is trimmed and cut to
        // 100 characters.
        return StringUtils.substring(StringUtils.trimToEmpty(row.getString("description")), 0, 100);
    }

    /** Adds what the channel's success row tells beyond the select flags (the effective tax amount). */
    protected void setUpdateInvoiceData(JSONObject example, DynamicObject account, JSONObject success, String deductibleMode) {
        // Only a non-empty effectiveTaxAmount replaces the amount already taken from the account.
        if (StringUtils.isNotEmpty(success.getString("effectiveTaxAmount"))) {
            example.put("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
        }
    }

    /** Writes the success rows (field names) to the invoices. */
    protected void updateInvoiceData(String taxNo, JSONArray rows, String deductibleMode) {
        // Nothing is called for a null or empty list.
        if (rows != null && !rows.isEmpty()) {
            new DeductInvoiceOperateService().updateBatchSelectedInvoice(rows, deductibleMode, taxNo);
        }
    }

    /** A failed invoice goes back from "selecting": unselected, or still selected when a cancel failed. */
    protected void setFailInvoiceStatus(Map<String, String> serialNoStatus, DynamicObject account) {
        String serialNo = account.getString("serial_no");
        if (StringUtils.isNotBlank(serialNo)) {
            // A deduction purpose starting with "-" gives "1"; anything else, including an empty
            // purpose, gives "0". Accounts without a serial number are left out.
            serialNoStatus.put(serialNo, StringUtils.trimToEmpty(account.getString("deduction_purpose")).startsWith("-") ? "1" : "0");
        }
    }

    /** Gives the invoices still "selecting" the flag of the map. */
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatus) {
        if (serialNoStatus != null && !serialNoStatus.isEmpty()) {
            new DeductInvoiceOperateService().updateMainInvoiceSelecting(serialNoStatus, "0");
        }
    }

    /** Recorded invoices {serial_no, tax_recorded_status, lqTaxRecordedTime}: status, purpose and time. */
    protected void updateSuccessRecordedInfo(List<JSONObject> rows) {
        // Builds, for each serial number, the fields to set. tax_recorded_purpose equals the
        // status only when that status is one of RecordedConstant's already-recorded statuses;
        // otherwise it is null.
        Map<String, JSONObject> values = new HashMap<>(rows.size());
        for (JSONObject row : rows) {
            String status = row.getString("tax_recorded_status");
            JSONObject value = new JSONObject();
            value.put("tax_recorded_status", status);
            value.put("tax_recorded_purpose", Arrays.asList(RecordedConstant.getAlreadyRecordedStatus()).contains(status) ? status : null);
            // Parsed as yyyy-MM-dd HH:mm:ss. An empty value, or a parse that yields null, gives
            // the current time.
            Date time = StringUtils.isEmpty(row.getString("lqTaxRecordedTime")) ? null
                    : DateUtils.stringToDate(row.getString("lqTaxRecordedTime"), "yyyy-MM-dd HH:mm:ss");
            value.put("tax_recorded_time", time == null ? new Date() : time);
            // Rows with the same serial number overwrite one another, so the last one wins.
            values.put(row.getString("serial_no"), value);
        }
        updateRecordedInvoices(values);
    }

    /**
     * Marks the accounts of the fail rows failed (all accounts not yet handled when fail is null)
     * and answers serial number -> the recorded status the invoice had before.
     */
    protected Map<String, String> getFailRecordedAccount(JSONArray fail, Map<String, DynamicObject> accountMap,
            List<DynamicObject> updateList, String description, String billType) {
        // The three parallel lists hold, for each failed account, its description and result, so
        // the marking loop below treats both branches alike.
        Map<String, String> restore = new HashMap<>(8);
        List<DynamicObject> failed = new ArrayList<>(8);
        List<String> descriptions = new ArrayList<>(8);
        List<String> results = new ArrayList<>(8);
        if (fail != null) {
            for (int i = 0; i < fail.size(); i++) {
                JSONObject row = fail.getJSONObject(i);
                DynamicObject account = accountMap.get(getBillNo(row.getString("invoiceCode"), row.getString("invoiceNo"), billType, null));
                if (account == null) {
                    // When the code-and-number key matches nothing, the row's invoiceNo is tried
                    // against the accounts' electronic_no.
                    account = getAccountByElectronicNo(accountMap, row.getString("invoiceNo"));
                }
                if (account != null) {
                    failed.add(account);
                    descriptions.add(getSelectMsg(row));
                    results.add(row.getString("entryResult"));
                }
            }
        } else {
            // With no fail array, every account not already in updateList fails with the given
            // description and result "31".
            for (DynamicObject account : accountMap.values()) {
                if (!updateList.contains(account)) {
                    failed.add(account);
                    descriptions.add(StringUtils.substring(description, 0, 100));
                    results.add("31");
                }
            }
        }
        for (int i = 0; i < failed.size(); i++) {
            DynamicObject account = failed.get(i);
            account.set("handle_status", "1");
            // An empty entryResult falls back to "2".
            account.set("select_result", StringUtils.isEmpty(results.get(i)) ? "2" : results.get(i));
            account.set("description", descriptions.get(i));
            account.set("update_time", new Date());
            // Failed accounts are appended to the caller's list, so accounts the caller had
            // already added stay in it.
            updateList.add(account);
            if (StringUtils.isNotBlank(account.getString("serial_no"))) {
                // pre_recorded_status is kept so that saveAccountRecorded can put it back on the
                // invoice. Accounts without a serial number are marked but not restored.
                restore.put(account.getString("serial_no"), account.getString("pre_recorded_status"));
            }
        }
        return restore;
    }

    /** Sets the fields of the map on the invoices (head and detail) still recording ("11"). */
    private static void updateRecordedInvoices(Map<String, JSONObject> values) {
        // Only heads whose tax_recorded_status is "11" change. Their serial numbers are grouped by
        // invoice type so that each type's detail entity is loaded once.
        String tenantNo = TenantUtils.getTenantNo();
        List<DynamicObject> rows = new ArrayList<>(8);
        Map<Long, List<String>> byType = new HashMap<>(4);
        for (DynamicObject head : InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, values.keySet())) {
            if ("11".equals(head.getString("tax_recorded_status"))) {
                rows.add(head);
                byType.computeIfAbsent(DynamicObjectUtil.getDynamicObjectLongValue(head.get("invoice_type")), k -> new ArrayList<>(8))
                        .add(head.getString("serial_no"));
            }
        }
        for (Map.Entry<Long, List<String>> entry : byType.entrySet()) {
            // For a type without an entity in InputInvoiceTypeEnum, only the head is updated.
            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
            if (entity != null) {
                rows.addAll(Arrays.asList(InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue())));
            }
        }
        for (DynamicObject row : rows) {
            // Every row, head or detail, gets the same fields from its serial number's entry, plus
            // a fresh modifytime.
            for (Map.Entry<String, Object> field : values.get(row.getString("serial_no")).entrySet()) {
                row.set(field.getKey(), field.getValue());
            }
            row.set("modifytime", new Date());
        }
        // Nothing is saved when no head was still recording.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Gives the failed invoices their recorded status back and saves the log and the accounts, in one transaction. */
    protected void saveAccountRecorded(Map<String, String> restore, DynamicObject selectLog, List<DynamicObject> accounts) {
        // Runs in a required transaction. Any throwable marks it for rollback and is rethrown, so
        // the restored statuses, the log and the accounts are kept or dropped together.
        try (TXHandle tx = TX.required()) {
            try {
                if (restore != null && !restore.isEmpty()) {
                    Map<String, JSONObject> values = new HashMap<>(restore.size());
                    for (Map.Entry<String, String> entry : restore.entrySet()) {
                        JSONObject value = new JSONObject();
                        value.put("tax_recorded_status", entry.getValue());
                        // Restoring sets only tax_recorded_status, and updateRecordedInvoices
                        // applies it only to invoices still "11".
                        values.put(entry.getKey(), value);
                    }
                    updateRecordedInvoices(values);
                }
                SaveServiceHelper.save(new DynamicObject[] {selectLog});
                SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
