/*
 * Polls e-tax batches for the shared poller: select batches through gxInvoicesQuery, and recording
 * batches through queryRecordedCommitResult. A recording poll takes a per-batch distributed lock
 * and asks the channel. It marks recorded accounts and their invoices, restores the failed ones
 * and saves the log with its counts.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/** Polls e-tax select and recording batches. */
public class NewEtaxAsyncDeductSelectService extends AsyncDeductSelectService {

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        return new NewEtaxDeductService(orgId).gxInvoicesQuery(param);
    }

    /**
     * Polls a recording batch (select_type "9"): recorded invoices take the asked status, failed
     * ones get their previous status back. The log is done once nothing is handling: "1" with a
     * success, else "2". A still-handling answer keeps it waiting; any other error fails the batch.
     */
    @Override
    public void queryRecordedCommitResult(DynamicObject selectLog) {
        String batchNo = selectLog.getString("batch_no");
        String billType = selectLog.getString("bill_type");
        // The lock is keyed by batch number; when another poller holds it this call returns at
        // once, and try-with-resources closes the lock either way.
        try (DLock lock = DLock.create("rim.etax-recorded-commit-" + batchNo, "etax-recorded-query")) {
            if (!lock.tryLock()) {
                return;
            }
            try {
                JSONObject param = new JSONObject();
                param.put("taxNo", selectLog.getString("tax_no"));
                param.put("batchNo", batchNo);
                JSONObject result = new NewEtaxDeductService(DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org")))
                        .queryRecordedCommitResult(param);
                selectLog.set("update_time", new Date());
                // Handling or timeout answers save only the description and update_time;
                // handle_status stays as it was, so the log is polled again.
                if (CommonUtils.isMatchErrcodes(result, ErrorType.STATUS_HANDLING.getCode(), ErrorType.STATUS_TIMEOUT.getCode())) {
                    selectLog.set("description", result.getString("description"));
                    SaveServiceHelper.save(new DynamicObject[] {selectLog});
                    return;
                }
                // Accounts are keyed by the same bill number that getBillNo builds below.
                Map<String, DynamicObject> accounts = getSelectAccount(batchNo, billType);
                List<DynamicObject> updated = new ArrayList<>(8);
                // A failure errcode and a success without data both take the all-failed branch.
                JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
                if (data == null) {
                    Map<String, String> restore = getFailRecordedAccount(null, accounts, updated, result.getString("description"), billType);
                    // Every account counts as failed: with 4 accounts the log shows 0 and 4.
                    selectLog.set("success_num", 0);
                    selectLog.set("fail_num", accounts.size());
                    selectLog.set("description", result.getString("description"));
                    selectLog.set("handle_status", "2");
                    saveAccountRecorded(restore, selectLog, updated);
                    return;
                }
                JSONArray success = data.getJSONArray("success");
                List<JSONObject> recorded = new ArrayList<>(8);
                for (int i = 0; success != null && i < success.size(); i++) {
                    JSONObject row = success.getJSONObject(i);
                    // Match by code and number first; a fully-digital row whose number is the
                    // electronic number falls back to that lookup.
                    DynamicObject account = accounts.get(getBillNo(row.getString("invoiceCode"), row.getString("invoiceNo"), billType, null));
                    if (account == null) {
                        account = getAccountByElectronicNo(accounts, row.getString("invoiceNo"));
                    }
                    if (account == null) {
                        // An unmatched success row changes no account, but success_num below still
                        // counts it.
                        continue;
                    }
                    account.set("handle_status", "1");
                    account.set("select_result", "1");
                    account.set("description", row.getString("description"));
                    account.set("update_time", new Date());
                    updated.add(account);
                    if (StringUtils.isNotEmpty(account.getString("serial_no"))) {
                        JSONObject invoice = new JSONObject();
                        invoice.put("serial_no", account.getString("serial_no"));
                        // The invoice takes the account's deduction_purpose as its recorded
                        // status, together with the channel's recording time.
                        invoice.put("tax_recorded_status", account.getString("deduction_purpose"));
                        invoice.put("lqTaxRecordedTime", row.getString("taxRecordedTime"));
                        recorded.add(invoice);
                    }
                }
                if (!recorded.isEmpty()) {
                    updateSuccessRecordedInfo(recorded);
                }
                JSONArray fail = data.getJSONArray("fail");
                // restore stays null when the channel reports no failed rows.
                Map<String, String> restore = fail == null || fail.isEmpty() ? null
                        : getFailRecordedAccount(fail, accounts, updated, "", billType);
                // Counts are the sizes of the channel's arrays, not of the accounts updated.
                selectLog.set("success_num", success == null ? 0 : success.size());
                selectLog.set("fail_num", fail == null ? 0 : fail.size());
                JSONArray handling = data.getJSONArray("handling");
                // While handling rows remain, handle_status and description keep their values and
                // the log waits; with none left, success 2 and fail 1 give "1", success 0 and fail
                // 3 give "2".
                if (handling == null || handling.isEmpty()) {
                    selectLog.set("description", null);
                    selectLog.set("handle_status", success == null || success.isEmpty() ? "2" : "1");
                }
                saveAccountRecorded(restore, selectLog, updated);
            } finally {
                // Runs on every path past tryLock, including the early returns.
                lock.unlock();
            }
        }
    }
}
