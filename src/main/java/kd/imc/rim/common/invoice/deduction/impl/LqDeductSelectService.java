/*
 * Submits the batch through gxInvoices and answers a map with sync, errcode, successNum, failNum,
 * message and, when anything was accepted, batchNo. Each request invoice is matched against the
 * channel's fail rows. A refused one adds a failure message. An accepted one is collected for a
 * handling select account under the batch number, and its serial number is marked "5".
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * Leqi batch selection. The channel answers a batch asynchronously: the rows it refuses at submit
 * fail at once, the accepted rows are recorded as handling and their invoices marked selecting
 * until LqAsyncDeductSelectService polls the batch's rim_select_log.
 */
public class LqDeductSelectService extends DeductSelectService {

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new LqDeductService(orgId);
    }

    @Override
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        Map<String, Object> result = new HashMap<>(8);
        JSONArray invoices = paramJson.getJSONArray("invoices");
        String billType = paramJson.getString("billType");
        StringBuilder message = new StringBuilder();
        // The counts start as all failed, so an early return reports every invoice failed: 3
        // invoices and a rejected request give successNum 0 and failNum 3.
        result.put("sync", "0");
        result.put("successNum", 0);
        result.put("failNum", invoices.size());
        JSONObject gxInvoicesRtn = service.gxInvoices(paramJson);
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        // A rejected request applies the channel's description to every invoice of paramJson and
        // records nothing.
        if (!ResultContant.isSuccess(gxInvoicesRtn)) {
            setFailMessage(paramJson, String.format(ResManager.loadKDString("勾选失败:%s", "LqDeductSelectService_0",
                    "imc-rim-common"), gxInvoicesRtn.getString("description")), message);
            result.put("message", message.toString());
            return result;
        }
        JSONObject data = gxInvoicesRtn.getJSONObject("data");
        JSONArray fail = data.getJSONArray("fail");
        JSONArray accepted = new JSONArray();
        Map<String, String> serialNoStatusMap = new HashMap<>(8);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject refused = null;
            // Linear search that stops at the first match; a null fail array leaves every invoice
            // accepted.
            for (int j = 0; fail != null && j < fail.size() && refused == null; j++) {
                if (CommonUtils.compareInvoiceCodeNo(fail.getJSONObject(j), invoice, billType)) {
                    refused = fail.getJSONObject(j);
                }
            }
            if (refused != null) {
                // Wrapping the single invoice limits setFailMessage to that invoice.
                setFailMessage(new JSONObject().fluentPut("invoices", new JSONArray().fluentAdd(invoice)), String.format(
                        ResManager.loadKDString("勾选失败:%s", "LqDeductSelectService_0", "imc-rim-common"),
                        refused.getString("description")), message);
                continue;
            }
            accepted.add(invoice);
            // "5" is the selecting flag that DeductionDownService refuses to overwrite when
            // downloaded invoices arrive.
            serialNoStatusMap.put(invoice.getString("serialNo"), "5");
        }
        if (!accepted.isEmpty()) {
            String batchNo = data.getString("batchNo");
            // Replaces the caller's invoices with the accepted ones, so the select accounts are
            // written only for those.
            paramJson.put("invoices", accepted);
            insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), batchNo, "2", "3");
            updateInvoiceSelecting(serialNoStatusMap);
            result.put("batchNo", batchNo);
        }
        // Example: 5 invoices with 2 refused give successNum 3 and failNum 2, and batchNo is the
        // channel's.
        result.put("successNum", accepted.size());
        result.put("failNum", invoices.size() - accepted.size());
        result.put("message", message.toString());
        return result;
    }
}
