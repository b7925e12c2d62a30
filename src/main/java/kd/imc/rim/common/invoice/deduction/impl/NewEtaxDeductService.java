package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.AllEleAuthUtil;

/**
 * The e-tax (fully-digital tax authority) channel, reached through the invoice cloud's
 * fully-digital gateway: each operation is one post naming its request_path; the gateway answers
 * in the standard names (taxPeriod, createTjbbStatus, success/fail/handling rows, batchNo).
 */
public class NewEtaxDeductService extends DeductService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);

    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /** Logs the tax number's e-tax account in ({taxNo, account}; the configured account when none is given). */
    public JSONObject login(JSONObject param) {
        String taxNo = param.getString("taxNo");
        String account = param.getString("account");
        if (StringUtils.isEmpty(account)) {
            account = AllEleAuthUtil.getAllEaccount(taxNo);
        }
        if (StringUtils.isEmpty(account)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ResManager.loadKDString(
                    "税号无可用账号，请检查数电配置。", "NewEtaxDeductService_0", "imc-rim-common"));
        }
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("account", account);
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
        return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        return queryHistoryStatistics(taxNo, taxPeriod);
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        return notSupported();
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return notSupported();
    }

    private static JSONObject taxParam(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return param;
    }

    /** The gateway's answer; a missing one becomes 0202. */
    private JSONObject post(String path, JSONObject param) {
        JSONObject request = param == null ? new JSONObject() : (JSONObject) param.clone();
        request.put("request_path", path);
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
