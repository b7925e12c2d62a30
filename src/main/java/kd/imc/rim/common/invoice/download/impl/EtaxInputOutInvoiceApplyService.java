/*
 * Checks that a download request covers only VAT invoice types and then applies to the invoice
 * cloud for the download batch. It logs the batch in one rim_down_log row keyed by batch_no, and
 * for an accepted batch starts a background poll that later rewrites that same row. The row must
 * be saved before the poll starts, because each poll step reloads it and ends when it is absent or
 * marked stopped.
 */
package kd.imc.rim.common.invoice.download.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Invoice download through the invoice cloud's e-tax channel (message
 * new_fpdk_fullInvoiceDownloadApply): VAT invoices, input or output. The batch is logged in
 * rim_down_log with gov_status "6" (waiting for the tax authority), or "5" when the cloud refused it; an
 * accepted batch's result is then asked for (new_fpdk_fullInvoiceDownloadQuery) and written to that row.
 */
public class EtaxInputOutInvoiceApplyService implements InputOutInvoiceApplyService {

    @Override
    public boolean checkDownCustom(String dataType, String invoiceType, String taxNo) {
        // && binds tighter than ||, so the channel refuses when dataType is neither "1" nor "2",
        // or when invoiceType is blank.
        if (!"1".equals(dataType) && !"2".equals(dataType) || StringUtils.isBlank(invoiceType)) {
            return false;
        }
        // Each comma-separated code is trimmed and must map to a VAT type; one unknown or non-VAT
        // code rejects the whole list.
        for (String awsType : invoiceType.split(",")) {
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType.trim());
            if (type == null || !InputInvoiceTypeEnum.isVatType(type)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public JSONObject applyInputOutDownInvoice(String batchNo, String requestId, String invoiceType, String dataType,
            Long orgId, String taxNo, Date firstDate, Date endDate) {
        // A caller-given batch number is reused as is; only a blank one gets a new number built
        // from the tax number.
        String batch = StringUtils.isBlank(batchNo) ? UUID.getBatchNoByTaxNo(taxNo) : batchNo;
        Map<String, Object> body = new HashMap<>(8);
        body.put("taxNo", taxNo);
        body.put("dataType", dataType);
        body.put("invoiceType", invoiceType);
        body.put("startDate", DateUtils.format(firstDate));
        body.put("endDate", DateUtils.format(endDate));
        body.put("batchNo", batch);
        JSONObject answer = AwsFpyService.newInstance().postAppJson(AwsFpyConstant.MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY,
                orgId, body);
        // Only errcode "0000" counts as accepted; a null answer (no reply from the cloud) is a
        // refusal with a fixed failure text.
        boolean applied = answer != null && "0000".equals(answer.getString("errcode"));
        String description = answer == null
                ? ResManager.loadKDString("发票云请求失败", "EtaxInputOutInvoiceApplyService_0", "imc-rim-common")
                : answer.getString("description");

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("batch_no", batch);
        log.set("tax_no", taxNo);
        log.set("org", orgId);
        log.set("data_type", dataType);
        log.set("invoice_type", invoiceType);
        log.set("start_date", firstDate);
        log.set("end_date", endDate);
        // "6" marks the batch as waiting for the poll; "5" records the refusal at once and no poll
        // is started.
        log.set("gov_status", applied ? "6" : "5");
        log.set("total_num", 0);
        log.set("success_num", 0);
        log.set("description", description);
        log.set("create_time", new Date());
        // Saved before the poll is scheduled, so the poll's first loadWaitingLog finds the row.
        SaveServiceHelper.save(new DynamicObject[] {log});
        if (applied) {
            ThreadPools.executeOnceIncludeRequestContext("EtaxInputOutInvoiceApplyService.query",
                    () -> queryDownResult(batch, orgId, taxNo));
        }

        // The caller gets "0000" when accepted, "0001" when the cloud did not answer, else the
        // cloud's own errcode, together with the batch number.
        JSONObject result = ResultContant.createJSONObject(applied ? "0000" : (answer == null ? "0001" : answer.getString("errcode")),
                description);
        result.put("batchNo", batch);
        return result;
    }

    /**
     * Asks the cloud for the batch's result every down_query_sleep_times ms (default 1000) while it answers
     * nothing or an e-tax retry code, at most async_handle_num times (default 5), then writes the outcome to
     * the batch's rim_down_log row: gov_status "1" with the invoices' count and the number received, or "5",
     * and the cloud's description. A stopped batch (gov_status "7") is not asked again.
     */
    private void queryDownResult(String batchNo, Long orgId, String taxNo) {
        // Read from configuration with defaults of 5 attempts and 1000 ms between them.
        int times = InvoiceDownloadConstant.getPageSizeFromConfig(5, "async_handle_num");
        int sleepMillis = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "down_query_sleep_times");
        Set<String> retryErrcodes = DeductionUtils.getEtaxRetryErrcodes();
        Map<String, Object> body = new HashMap<>(4);
        body.put("taxNo", taxNo);
        body.put("batchNo", batchNo);
        // The sleep comes before each query, so with the defaults the first query runs about 1 s
        // after the apply and the last about 5 s after it, plus request time.
        for (int i = 1; i <= times; i++) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops without writing, leaving the row at "6".
                Thread.currentThread().interrupt();
                return;
            }
            // Checked before every query so a stopped or removed batch causes no further calls to
            // the cloud.
            if (loadWaitingLog(batchNo) == null) {
                return;
            }
            JSONObject answer = AwsFpyService.newInstance().postAppJson(AwsFpyConstant.MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY,
                    orgId, body);
            // Retries on no answer or an e-tax retry code, except on the last attempt, where
            // whatever came back is written as the outcome.
            if (i < times && (answer == null || retryErrcodes.contains(answer.getString("errcode")))) {
                continue;
            }
            // Reloaded after the query because the batch may have been stopped while the request
            // was running.
            DynamicObject log = loadWaitingLog(batchNo);
            if (log == null) {
                return;
            }
            // Status "1" only when isSuccess accepts the answer and it carries data; every other
            // answer, including null, ends as "5".
            JSONObject data = ResultContant.isSuccess(answer) ? answer.getJSONObject("data") : null;
            if (data != null) {
                JSONArray invoices = data.getJSONArray("invoices");
                log.set("gov_status", "1");
                log.set("total_num", data.getIntValue("totalNum"));
                // For example totalNum 120 with 100 invoices in the array stores total_num 120 and
                // success_num 100.
                log.set("success_num", invoices == null ? 0 : invoices.size());
            } else {
                log.set("gov_status", "5");
            }
            log.set("description", answer == null
                    ? ResManager.loadKDString("发票云请求失败", "EtaxInputOutInvoiceApplyService_0", "imc-rim-common")
                    : answer.getString("description"));
            SaveServiceHelper.save(new DynamicObject[] {log});
            return;
        }
    }

    /** The batch's rim_down_log row; null when it is gone or was stopped (gov_status "7"). */
    private static DynamicObject loadWaitingLog(String batchNo) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle("rim_down_log", "gov_status,total_num,success_num,description",
                new QFilter[] {new QFilter("batch_no", "=", batchNo)});
        // A missing row and a stopped one both return null, and both end the poll without writing.
        return log == null || "7".equals(log.getString("gov_status")) ? null : log;
    }
}
