package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * One deduction channel (tax disk, e-tax, Leqi): current period, invoice download, selection,
 * statistics table and recording. Every reply is {errcode, description, data}. An operation the
 * channel does not offer answers 0200.
 */
public abstract class DeductService {

    /** Seconds the current period of a tax number stays known (DeductionConstant.getSkssq reads it). */
    private static final int SKSSQ_CACHE_SECONDS = 600;

    protected Long orgId;

    /** How many invoices one recording request may carry. */
    public int maxSizeRecorded = 100;

    public abstract JSONObject queryTaxperiod(String taxNo);

    public abstract JSONObject queryInvoices(JSONObject bodyJson);

    public abstract JSONObject getStatisticTable(JSONObject bodyJson);

    public abstract JSONObject queryStatisticTable(JSONObject param);

    public abstract JSONObject createStatisticTable(JSONObject bodyJson);

    public abstract JSONObject cancelStatisticTable(JSONObject bodyJson);

    public abstract JSONObject confirmStatisticTable(JSONObject bodyJson);

    public abstract JSONObject queryConfirmStatisticTable(JSONObject bodyJson);

    public abstract JSONObject gxInvoices(JSONObject bodyJson);

    public abstract JSONObject gxInvoicesQuery(JSONObject bodyJson);

    public abstract JSONObject queryHistoryStatistics(String taxNo, String taxPeriod);

    public abstract JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics);

    public abstract JSONObject getDrawbackStatisticTable(JSONObject paramJson);

    public abstract JSONObject drawbackStatisticConfirm(JSONObject paramJson);

    /** Selection answered later by batch number (data.batchNo). */
    public JSONObject gxInvoicesAsyn(JSONObject bodyJson) {
        return notSupported();
    }

    public JSONObject downFullInvoice(JSONObject paramJson) {
        return notSupported();
    }

    public JSONObject applyFullInvoice(JSONObject paramJson) {
        return notSupported();
    }

    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        return notSupported();
    }

    public JSONObject queryInvoiceStatus(JSONObject paramJson) {
        return notSupported();
    }

    public JSONObject agricInvoiceHandle(JSONObject param) {
        return notSupported();
    }

    public JSONObject agricInvoiceHandleQuery(JSONObject param) {
        return notSupported();
    }

    public JSONObject recordedCommit(JSONObject paramJson) {
        return notSupported();
    }

    public JSONObject queryRecordedCommitResult(JSONObject bodyJson) {
        return notSupported();
    }

    /** A success reply when the invoice may be recorded with the operate type, else the error reply. */
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        return notSupported();
    }

    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        return notSupported();
    }

    /** Posts to the fully-digital channel; param's request_path names the operation. */
    public JSONObject allEPostAppJson(JSONObject param) {
        return AwsFpyService.newInstance().allEPostAppJson(orgId, param.getString("taxNo"), param);
    }

    /** Current period (yyyyMM) of the tax number from the channel, remembered for getSkssq; null on failure. */
    public String syncGetTaxperiod(String taxNo) {
        JSONObject result = queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            return null;
        }
        JSONObject data = result.getJSONObject("data");
        String taxPeriod = data.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriod)) {
            taxPeriod = data.getString("skssq");
        }
        if (StringUtils.isEmpty(taxPeriod)) {
            return null;
        }
        taxPeriod = taxPeriod.length() > 6 ? taxPeriod.substring(0, 6) : taxPeriod;
        CacheHelper.put("rim_skssq" + taxNo, taxPeriod, SKSSQ_CACHE_SECONDS);
        return taxPeriod;
    }

    protected static JSONObject notSupported() {
        return ResultContant.createJSONObject("0200",
                ResManager.loadKDString("当前通道不支持该操作。", "DeductService_0", "imc-rim-common"));
    }
}
