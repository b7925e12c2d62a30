/*
 * E-tax deduction channel. Most operations pass their body to post. post copies the body, adds
 * request_path and a requestId, sends it through the inherited allEPostAppJson and logs the
 * answer. Recording operations go through postMessage instead, which sends a cloud message type
 * with orgId. Both turn a missing answer into error 0202. Drawback answers come from notSupported,
 * and history statistics from DeductStatisticsService, so neither reaches the gateway. The
 * recording check and row builder shape the invoices that recordedCommit sends.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;

/**
 * The e-tax (fully-digital tax authority) channel, reached through the invoice cloud's
 * fully-digital gateway: each operation is one post naming its request_path; the gateway answers
 * in the standard names (taxPeriod, createTjbbStatus, success/fail/handling rows, batchNo).
 * Recording goes to the cloud's own e-tax recording messages (AwsFpyConstant.MSG_NEW_FPRZ_*).
 */
public class NewEtaxDeductService extends DeductService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);

    public NewEtaxDeductService(Long orgId) {
        // orgId is the inherited field that postMessage passes with each message.
        this.orgId = orgId;
    }

    /** Logs the tax number's e-tax account in ({taxNo, account}; the configured account when none is given). */
    public JSONObject login(JSONObject param) {
        String taxNo = param.getString("taxNo");
        String account = param.getString("account");
        if (StringUtils.isEmpty(account)) {
            // Falls back to the account configured for the tax number.
            account = AllEleAuthUtil.getAllEaccount(taxNo);
        }
        if (StringUtils.isEmpty(account)) {
            // No account at all answers NEED_LOGIN without calling the gateway.
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ResManager.loadKDString(
                    "税号无可用账号，请检查数电配置。", "NewEtaxDeductService_0", "imc-rim-common"));
        }
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("account", account);
        // Set here from the incoming param; post's putIfAbsent then keeps it.
        request.put("requestId", DeductionConstant.getRequestId(param));
        return post("/fpdk/etax/login", request);
    }

    public JSONObject login(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return login(param);
    }

    /** Whether the account still has to be logged in by hand on the tax authority's page. */
    public boolean needOpenLoginPage(JSONObject data) {
        // A null data or any value other than "1" answers false.
        return data != null && "1".equals(data.getString("openLoginPage"));
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        return post("/fpdk/etax/taxperiod/query", taxParam(taxNo));
    }

    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        return post("/fpdk/etax/invoices/query", bodyJson);
    }

    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        return post("/fpdk/etax/statistics/query", bodyJson);
    }

    @Override
    public JSONObject queryStatisticTable(JSONObject param) {
        return post("/fpdk/etax/statistics/create/result", param);
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        return post("/fpdk/etax/statistics/create", bodyJson);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        return post("/fpdk/etax/statistics/cancel", bodyJson);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject bodyJson) {
        return post("/fpdk/etax/statistics/confirm", bodyJson);
    }

    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject bodyJson) {
        return post("/fpdk/etax/statistics/confirm/result", bodyJson);
    }

    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        return post("/fpdk/etax/select", bodyJson);
    }

    @Override
    public JSONObject gxInvoicesAsyn(JSONObject bodyJson) {
        return post("/fpdk/etax/select/async", bodyJson);
    }

    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        return post("/fpdk/etax/select/result", bodyJson);
    }

    @Override
    public JSONObject agricInvoiceHandle(JSONObject param) {
        return post("/fpdk/etax/agric/handle", param);
    }

    @Override
    public JSONObject agricInvoiceHandleQuery(JSONObject param) {
        return post("/fpdk/etax/agric/handle/result", param);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // Answered from locally kept statistics for the period, with no gateway call.
        return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        // Gives the same answer as the two-argument form whatever queryStatistics is.
        return queryHistoryStatistics(taxNo, taxPeriod);
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        // Answered by the inherited notSupported without a request.
        return notSupported();
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return notSupported();
    }

    /**
     * Asks the e-tax to record (or revoke, "06") the invoices of paramJson {taxNo,
     * nextEntryMarkStatus, invoices}: one purpose per request; data.batchNo names the batch to poll.
     */
    @Override
    public JSONObject recordedCommit(JSONObject paramJson) {
        // The null check on paramJson comes first, so a null paramJson returns PARAM_ERROR before
        // getString is reached; an empty list or a blank taxNo does too, and nothing is sent.
        JSONArray invoices = paramJson == null ? null : paramJson.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty() || StringUtils.isBlank(paramJson.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR);
        }
        JSONArray rows = new JSONArray(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            rows.add(createRecordedInvoiceParam(invoices.getJSONObject(i)));
        }
        String purpose = paramJson.getString("nextEntryMarkStatus");
        JSONObject body = new JSONObject();
        body.put("taxNo", paramJson.getString("taxNo"));
        // One purpose covers the whole batch: without a top-level one, the first invoice's
        // purpose, such as "01", applies to every row.
        body.put("nextEntryMarkStatus", StringUtils.isEmpty(purpose) ? invoices.getJSONObject(0).getString("nextEntryMarkStatus") : purpose);
        body.put("invoices", rows);
        return postMessage(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_COMMIT, body);
    }

    /** The outcome of a recording batch {taxNo, batchNo}: data{success, fail, handling}, rows with entryResult ("1" recorded). */
    @Override
    public JSONObject queryRecordedCommitResult(JSONObject bodyJson) {
        // Both taxNo and batchNo are needed; only these two fields are forwarded.
        if (bodyJson == null || StringUtils.isBlank(bodyJson.getString("taxNo")) || StringUtils.isBlank(bodyJson.getString("batchNo"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR);
        }
        JSONObject body = new JSONObject();
        body.put("taxNo", bodyJson.getString("taxNo"));
        body.put("batchNo", bodyJson.getString("batchNo"));
        return postMessage(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY, body);
    }

    /**
     * A VAT invoice with number, date and purpose, not already being recorded; purposes 02 and 03
     * need a period, which lies between the invoice's month and the current one.
     */
    @Override
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        String invoiceNo = param.getString("invoiceNo");
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);
        Integer awsType = param.getInteger("invoiceType");
        String purpose = param.getString("nextEntryMarkStatus");
        String period = param.getString("taxRecordedPeriod");
        String invoiceDate = param.getString("invoiceDate");
        // The first failing check wins, so an invoice with both a non-VAT type and a blank number
        // reports the type error; a null type never reaches the lookup.
        if (awsType == null || !InputInvoiceTypeEnum.isVatType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(String.valueOf(awsType)))) {
            return recordedError("发票“%1$s”所属发票类型不支持入账，仅支持增值税发票入账。", "NewEtaxDeductService_51", codeGroup);
        }
        // dateRegError is a flag set upstream when the invoice date failed to parse.
        if ("1".equals(param.getString("dateRegError"))) {
            return recordedError("发票“%1$s”日期格式错误，请对照需求文档检查。", "NewEtaxDeductService_52", codeGroup);
        }
        if ("11".equals(param.getString("preTaxRecordedStatus"))) {
            return recordedError("发票“%1$s”入账处理中，不能发起入账申请。", "RecordedConstant_9", codeGroup);
        }
        if (StringUtils.isBlank(invoiceNo)) {
            return recordedError("发票“%1$s”的“发票号码”不能为空。", "RecordedConstant_4", codeGroup);
        }
        if (StringUtils.isBlank(invoiceDate)) {
            return recordedError("发票“%1$s”的“开票日期”不能为空。", "RecordedConstant_5", codeGroup);
        }
        if (StringUtils.isBlank(purpose)) {
            return recordedError("发票：“%1$s”的税局入账用途不能为空。", "RecordedConstant_2", codeGroup);
        }
        // Other purposes may omit the period, but one that is given is still range-checked below.
        if (("02".equals(purpose) || "03".equals(purpose)) && StringUtils.isBlank(period)) {
            return recordedError("发票“%1$s”的税局入账属期不能为空。", "NewEtaxDeductService_53", codeGroup);
        }
        if (StringUtils.isNotBlank(period)) {
            Date periodDate = DateUtils.stringToDate(period, "yyyyMM");
            // A date that yields null skips the lower bound; the upper bound is checked anyway.
            Date date = DateUtils.stringToDate(invoiceDate, "yyyy-MM-dd HH:mm:ss");
            // Both sides are the first day of a month: an invoice issued mid-month passes with
            // that month's period and fails with the month before.
            if (date != null && DateUtils.compare(periodDate, DateUtils.trunc(DateUtils.getFirstDateOfMonth(date))) < 0) {
                return recordedError("发票“%1$s”的“入账属期”小于“开票日期”。", "RecordedConstant_11", codeGroup);
            }
            // A period equal to the current month passes; any later month fails.
            if (periodDate.compareTo(DateUtils.getFirstDateOfMonth(new Date())) > 0) {
                return recordedError("发票“%1$s”的“税局入账属期”大于当前月份。", "RecordedConstant_12", codeGroup);
            }
        }
        // The last check compares the invoice number with the electronic number for the type; its
        // error is returned as is.
        JSONObject eleError = RecordedConstant.checkEleNo(invoiceNo, param.getString("etaxInvoiceNo"), awsType, codeGroup);
        return eleError != null ? eleError : ResultContant.createSuccessJSONObject();
    }

    /** An invoice as the e-tax records it: a fully-digital number stands for code and number; a revoke ("06") has no period. */
    @Override
    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        String etaxInvoiceNo = param.getString("etaxInvoiceNo");
        JSONObject row = new JSONObject();
        // With an electronic number the code is sent empty and that number replaces the invoice
        // number.
        row.put("invoiceCode", StringUtils.isEmpty(etaxInvoiceNo) ? param.getString("invoiceCode") : "");
        row.put("invoiceNo", StringUtils.isEmpty(etaxInvoiceNo) ? param.getString("invoiceNo") : etaxInvoiceNo);
        row.put("invoiceType", param.get("invoiceType"));
        // The issue time is dropped; only the yyyy-MM-dd part is sent.
        row.put("invoiceDate", DateUtils.format(DateUtils.stringToDate(param.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd"));
        // A revoke ("06") sends no taxPeriod.
        if (!"06".equals(param.getString("nextEntryMarkStatus"))) {
            row.put("taxPeriod", param.getString("taxRecordedPeriod"));
        }
        return row;
    }

    private static JSONObject recordedError(String text, String key, String codeGroup) {
        // Every recording error uses code 0202, with the code group filled in for %1$s.
        return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(text, key, "imc-rim-common"), codeGroup));
    }

    /** The invoice cloud's answer to a message type (AwsFpyConstant); a missing one becomes 0202. */
    private JSONObject postMessage(String type, JSONObject body) {
        JSONObject result = AwsFpyService.newInstance().postAppJson(type, orgId, body);
        LOGGER.info("数电请求{}返回:{}", type, result);
        if (result == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("数电通道请求失败。",
                    "NewEtaxDeductService_1", "imc-rim-common"));
        }
        return result;
    }

    private static JSONObject taxParam(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return param;
    }

    /** The gateway's answer; a missing one becomes 0202. */
    private JSONObject post(String path, JSONObject param) {
        // The copy keeps request_path and any added requestId out of the caller's object; a null
        // param becomes an empty body.
        JSONObject request = param == null ? new JSONObject() : param.clone();
        request.put("request_path", path);
        // putIfAbsent keeps a requestId the caller already set.
        request.putIfAbsent("requestId", DeductionConstant.getRequestId(param));
        JSONObject result = allEPostAppJson(request);
        LOGGER.info("数电抵扣请求{}返回:{}", path, result);
        if (result == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("数电通道请求失败。",
                    "NewEtaxDeductService_1", "imc-rim-common"));
        }
        return result;
    }
}
