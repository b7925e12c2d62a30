/*
 * Adapts the DeductService operations to a remote tax interface reached through
 * AisinoService.postAppJson. Each remote call passes an interface name, the orgId given to the
 * constructor and the caller's tax number. Caller keys such as invoiceNo, startTime or deductFlag
 * are renamed to the remote short keys before sending. Replies are reshaped: remote status fields
 * become standard values such as createTjbbStatus, selectResult and the isAllow flags, and errcode
 * and description are rewritten. Operations tied to the current period first call the inherited
 * syncGetTaxperiod. Most methods turn a null reply into a "0202" error object and return a
 * non-success reply unchanged.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.AisinoConvertUtil;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

public class  AisinoDeductService extends DeductService {
    private static Log LOGGER = LogFactory.getLog(AisinoDeductService.class);

    private static final String SELECT_FILED = "invoice_code,invoice_no,invoice_date,invoice_amount,effective_tax_amount,total_tax_amount,"
            + "saler_name,buyer_tax_no,buyer_name,invoice_type,invoice_status,manage_status,deduction_purpose,tax_period,"
            + "authenticate_time,authenticate_flag,select_time,not_deductible_type";

    /**
     * Stores the organisation id in the inherited orgId field; every remote call in this class
     * sends it, so it must be set before any operation runs.
     */
    public AisinoDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Asks the remote side for the current period and, on success with a non-empty dqssq, adds two
     * keys to the reply's data object: taxPeriod holds dqssq, and skssq joins dqssq, gxkssj and
     * ssqjssj with semicolons, e.g. "P;S;E". Returns the reply as received when data or dqssq is
     * missing, and returns null when the call throws.
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {

        try {
            AisinoService service = AisinoService.newInstance();
            JSONObject param = new JSONObject();

            // 组装参数
            JSONObject resultJson = service.postAppJson("jx.rz.info.timeQuery", orgId, taxNo, param);
            LOGGER.info("同步获取税期结果返回:{}-{}", taxNo, resultJson);
            if (ResultContant.isSuccess(resultJson)) {
                JSONObject data = resultJson.getJSONObject("data");
                if (data == null) {
                    return resultJson;
                }
                String ssq = data.getString("dqssq");
                // Empty or null dqssq means there is nothing to derive, so the reply goes back
                // without taxPeriod or skssq.
                if (!StringUtils.isNotEmpty(ssq)) {
                    return resultJson;
                }
                String ssqs = ssq + ";" + data.getString("gxkssj") + ";" + data.getString("ssqjssj");
                data.put("taxPeriod", ssq);
                data.put("skssq", ssqs);
            }
            return resultJson;
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers see null rather than an error
            // object and must check for it.
            LOGGER.error("同步获取税期失败:" + taxNo, e);
        }
        return null;
    }

    /**
     * Downloads invoice headers page by page for one tax number and returns them converted to the
     * caller's field layout in data. taxNo and searchOpt are required, and synctype "03" is
     * rejected before any request.
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        // Rejection by deduction period reuses the TAX_NO_NULL error code with its own message, so
        // callers can only tell it apart by the description.
        if ("03".equals(bodyJson.getString("synctype"))) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("航信接口不支持按抵扣税期查询。", "AisinoDeductService_0", "imc-rim-common"));
        }

        // The batch number is derived from the tax number and is sent on every page request, so
        // all pages of one download share it.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String asyncFlag = bodyJson.getString("asyncFlag");

        // 异步返回请求批次号
        if ("1".equals(asyncFlag)) {
            JSONObject resultJson = ResultContant.createSuccessJSONObject();
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }

        // 组装参数
        JSONObject paramJson = new JSONObject();
        String invoiceType = searchOpt.getString("invoiceType");
        String invoiceNo = searchOpt.getString("invoiceNo");
        String invoiceCode = searchOpt.getString("invoiceCode");
        int pageNum = 1;
        // "00" is the default type sent when invoiceType is empty or "-1"; any other value is
        // mapped through HolytaxInvoiceTypeEnum.getHolytaxTypeByAwsType.
        String fplx = "00";
        if (StringUtils.isNotEmpty(invoiceType) && !"-1".equals(invoiceType)) {
            fplx = HolytaxInvoiceTypeEnum.getHolytaxTypeByAwsType(invoiceType);
        }
        // For the HGJKS type the invoice number goes out as jkshm and invoiceCode is ignored; for
        // every other type code and number go out as fpdm and fphm when present.
        if (HolytaxInvoiceTypeEnum.HGJKS.getCode().equals(fplx) && StringUtils.isNotEmpty(invoiceNo)) {
            paramJson.put("jkshm", invoiceNo);
        }
        if (!HolytaxInvoiceTypeEnum.HGJKS.getCode().equals(fplx)) {
            if (StringUtils.isNotEmpty(invoiceCode)) {
                paramJson.put("fpdm", invoiceCode);
            }

            if (StringUtils.isNotEmpty(invoiceNo)) {
                paramJson.put("fphm", invoiceNo);
            }
        }
        paramJson.put("batchNo", batchNo);
        paramJson.put("fplx", fplx);

        paramJson.put("gxzt", searchOpt.get("deductFlag"));
        // rzzt is always sent as "-1"; only gxzt comes from the caller, taken from
        // searchOpt.deductFlag.
        paramJson.put("rzzt", "-1");
        paramJson.put("taxNo", taxNo);

        paramJson.put("kprqq", searchOpt.get("startTime"));
        paramJson.put("kprqz", searchOpt.get("endTime"));
        // The first request always asks for page 1; downSurplusInvoice later changes pageNum on
        // this same object for the other pages.
        paramJson.put("pageNum", pageNum);

        LOGGER.info("航信发票下载参数:{}", paramJson);
        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.invoices.mainQuery.new", orgId, taxNo, paramJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取发票失败", "AisinoDeductService_1", "imc-rim-common"));
        }
        JSONObject data = null;
        JSONArray invoices = new JSONArray();
        if (ResultContant.isSuccess(resultJson)) {
            data = resultJson.getJSONObject("data");
            if (data != null) {
                this.invoiceConvert(invoices, data);
                // totalPages from the first reply decides how many more requests follow; e.g.
                // totalPages 3 leads to requests for pages 2 and 3.
                int totalPages = data.getInteger("totalPages");
                // 下载还有其他发票，则继续下载
                this.downSurplusInvoice(service, taxNo, invoices, paramJson, totalPages);
            }
        }

        // data is replaced with the converted array even when the first reply was not a success,
        // in which case it is an empty array while the remote errcode stays in place.
        resultJson.put("data", invoices);
        LOGGER.info("航信发票下载结果返回:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Requests pages 2 to page and appends each page's converted invoices to the shared invoices
     * array, in page order. It does nothing when page is 1 or less. A page whose reply is not a
     * success or whose data is empty is skipped without error, so the result can hold fewer
     * invoices than the remote total.
     */
    private void downSurplusInvoice(AisinoService service, String taxNo, JSONArray invoices, JSONObject paramJson, int page) {
        if (page <= 1) {
            return;
        }
        JSONObject result = null;
        JSONObject data = null;
        for (int i = 2; i <= page; i++) {
            // paramJson is reused and changed in place, so after the loop it holds the last page
            // number requested.
            paramJson.put("pageNum", i);
            result = service.postAppJson("jx.rz.invoices.mainQuery.new", orgId, taxNo, paramJson);
            if (ResultContant.isSuccess(result)) {
                data = result.getJSONObject("data");
                if (ObjectUtils.isEmpty(data)) {
                    continue;
                }

                this.invoiceConvert(invoices, data);
            }
        }
    }

    /**
     * Converts each entry of data.invoicesData with AisinoConvertUtil.convertInvoiceMainInfo and
     * appends it to invoices, keeping the remote order. A missing or empty list adds nothing.
     */
    private void invoiceConvert(JSONArray invoices, JSONObject data) {
        JSONArray invoiceList = data.getJSONArray("invoicesData");
        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }
        JSONObject invoice = null;
        for (int i = 0; i < invoiceList.size(); i++) {
            invoice = AisinoConvertUtil.convertInvoiceMainInfo(invoiceList.getJSONObject(i));
            invoices.add(invoice);
        }
    }

    /**
     * Reads the current statistic-table state and rewrites data into a standard object. tjbz picks
     * createTjbbStatus, updateTime and the isAllow flags; when tjbz is "04", qmbz refines the
     * result. bodyJson is forwarded unchanged as the request.
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.info.stateQuery", orgId, taxNo, bodyJson);

        LOGGER.info("航信查询统计表返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取统计表失败", "AisinoDeductService_2", "imc-rim-common"));
        }

        if (!ResultContant.isSuccess(resultJson)) {
            return resultJson;
        }
        JSONObject data = resultJson.getJSONObject("data");

        // 重新定义标准返回码
        String errcode = "0000";
        String description = ResManager.loadKDString("统计成功。", "AisinoDeductService_3", "imc-rim-common");

        if (data == null) {
            return resultJson;
        }

        JSONObject standardData = new JSONObject();
        String taxPeriod = data.getString("dqssq");
        standardData.put("taxPeriod", taxPeriod);
        standardData.put("tjInfo", data.getString("tjjg"));
        standardData.put("applyTime", data.getString("sqtjsj"));
        // This createTjbbStatus entry is replaced below by the mapped status, so only the mapped
        // value reaches the caller.
        standardData.put("createTjbbStatus", data.getString("tjwcsj"));

        String createTjbbStatus = "";
        // 最后操作时间
        String updateTime = "";

        // Defaults used when no branch matches: cancel allowed, confirm not allowed, selection
        // allowed, and season change never allowed by this method.
        boolean isAllowQxTj = true;
        boolean isAllowQrtj = false;
        boolean isAllowGxInvoice = true;
        boolean allowChangeSsqBySeason = false;

        String tjbz = data.getString("tjbz");// 统计标记
        String qmbz = data.getString("qmbz");// 确认标记
        String sqtjsj = data.getString("sqtjsj");
        String tjwcsj = data.getString("tjwcsj");
        String qrqmsj = data.getString("qrqmsj");
        String failReason = data.getString("failReason");

        // 根据返回tjbz和qmbz转换
        if ("00".equals(tjbz)) {// 未统计
            createTjbbStatus = "01";
            isAllowQxTj = false;
        } else if ("01".equals(tjbz)) { // 统计失败
            createTjbbStatus = "21";
            isAllowQrtj = false;
            isAllowGxInvoice = false;
            isAllowQxTj = false;
            updateTime = sqtjsj;
        } else if ("04".equals(tjbz)) { // 已统计
            updateTime = tjwcsj;
            if ("00".equals(qmbz)) {// 未确认
                createTjbbStatus = "02";
                isAllowQrtj = true;
                isAllowGxInvoice = false;
            } else if ("02".equals(qmbz)) {
                createTjbbStatus = "03";
                isAllowQrtj = false;
                isAllowGxInvoice = false;
            } else if ("01".equals(qmbz)) {
                createTjbbStatus = "05";
                isAllowQrtj = false;
                isAllowGxInvoice = false;
                updateTime = qrqmsj;
            } else if ("99".equals(qmbz)) {
                // 其他异常
                errcode = "0299";
                description = ResManager.loadKDString("获取确认统计表标识异常，请重试。", "AisinoDeductService_4", "imc-rim-common");
            }
        } else if ("05".equals(failReason)) {
            createTjbbStatus = "22";
            isAllowQxTj = false;
            isAllowQrtj = false;
        } else if ("99".equals(tjbz)) {
            errcode = "0299";
            description = ResManager.loadKDString("获取统计表标识异常，请重试。", "AisinoDeductService_5", "imc-rim-common");
        }

        standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
        standardData.put("createTjbbStatus", createTjbbStatus);
        standardData.put("isAllowQxTj", isAllowQxTj);
        standardData.put("isAllowQrtj", isAllowQrtj);
        standardData.put("isAllowGxInvoice", isAllowGxInvoice);
        standardData.put("updateTime", updateTime);

        resultJson.put("errcode", errcode);
        resultJson.put("description", description);
        resultJson.put("data", standardData);

        return resultJson;
    }

    /**
     * Queries the result of a statistic request identified by batchNo and rewrites data into the
     * same standard layout as getStatisticTable, adding isFinish. tjzt sets a first status, then
     * failReason is checked on its own and can replace that status, the flags or the error code.
     */
    @Override
    public JSONObject queryStatisticTable(JSONObject param) {
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("批次号不能为空。", "AisinoDeductService_6", "imc-rim-common"));
        }
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AisinoService service = AisinoService.newInstance();
        // param, batchNo included, is forwarded as received; the batch number is the one returned
        // by createStatisticTable.
        JSONObject resultJson = service.postAppJson("jx.rz.cert.statQuery", orgId, taxNo, param);

        LOGGER.info("航信查询统计表返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取统计表失败", "AisinoDeductService_2", "imc-rim-common"));
        }

        if (!ResultContant.isSuccess(resultJson)) {
            return resultJson;
        }
        JSONObject data = resultJson.getJSONObject("data");

        // 重新定义标准返回码
        String errcode = "0000";
        String description = ResManager.loadKDString("统计成功。", "AisinoDeductService_3", "imc-rim-common");
        if (data == null) {
            return resultJson;
        }

        JSONObject standardData = new JSONObject();
        String taxPeriod = data.getString("ssq");
        standardData.put("taxPeriod", taxPeriod);
        standardData.put("tjInfo", data.getString("tjjg"));
        standardData.put("applyTime", data.getString("tjsj"));
        // As in getStatisticTable, this createTjbbStatus entry holds tjsj only until the mapped
        // status overwrites it below.
        standardData.put("createTjbbStatus", data.getString("tjsj"));
        String createTjbbStatus = "";
        // 最后操作时间
        String updateTime = "";

        boolean isAllowQxTj = true;
        boolean isAllowQrtj = false;
        boolean isAllowGxInvoice = true;
        boolean isFinish = false;
        boolean allowChangeSsqBySeason = false;

        String tjzt = data.getString("tjzt");// 统计标记
        String sqtjsj = data.getString("tjsj");
        String failReason = data.getString("failReason");
        // 根据返回tjzt转换
        if ("0".equals(tjzt)) {// 未统计
            createTjbbStatus = "01";
            isAllowQxTj = false;
        } else if ("1".equals(tjzt)) { // 已统计
            // 属期为当月时视为已确认
            String curTaxPeriod = DateUtils.format(new Date(), "yyyyMM");

            if (taxPeriod.equals(curTaxPeriod)) {
                createTjbbStatus = "03";
                isAllowQrtj = false;
                isAllowGxInvoice = false;
            } else {
                createTjbbStatus = "02";
                isAllowQrtj = true;
                isAllowGxInvoice = false;
            }
            updateTime = sqtjsj;
        }

        // This chain runs after the tjzt mapping rather than as an else branch. Example: tjzt "1"
        // for an earlier period gives "02", and failReason "05" then changes it to "22" with
        // cancel and confirm both disallowed.
        if ("01".equals(failReason)) {
            // isFinish becomes true only for failReason "01"; every other outcome reports it
            // false.
            isFinish = true;
        } else if ("05".equals(failReason)) {
            createTjbbStatus = "22";
            isAllowQxTj = false;
            isAllowQrtj = false;
        } else if ("00".equals(failReason)) {
            createTjbbStatus = "21";
            isAllowQrtj = false;
            isAllowGxInvoice = false;
            isAllowQxTj = false;
            updateTime = sqtjsj;
        } else if ("02".equals(failReason)) {
            // 该企业当期已统计，请核实后再操作。
            errcode = "0202";
            description = ResManager.loadKDString("该企业当期已统计，请核实后再操作。", "AisinoDeductService_7", "imc-rim-common");
        } else if ("03".equals(failReason)) {
            // 转登记纳税人不能统计。
            errcode = "0203";
            description = ResManager.loadKDString("转登记纳税人不能统计。", "AisinoDeductService_8", "imc-rim-common");
        } else if ("04".equals(failReason)) {
            // 企业未统计，撤销统计无效。
            errcode = "0204";
            description = ResManager.loadKDString("企业未统计，撤销统计无效。", "AisinoDeductService_9", "imc-rim-common");
        } else if ("06".equals(failReason)) {
            // 提交认证所属期与当前属期不符。
            errcode = "0206";
            description = ResManager.loadKDString("提交认证所属期与当前属期不符。", "AisinoDeductService_10", "imc-rim-common");
        } else if ("99".equals(failReason)) {
            // 其他异常
            errcode = "0299";
            description = ResManager.loadKDString("其他异常", "AisinoDeductService_11", "imc-rim-common");
        }
        standardData.put("createTjbbStatus", createTjbbStatus);
        standardData.put("isFinish", isFinish);
        standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
        standardData.put("isAllowQxTj", isAllowQxTj);
        standardData.put("isAllowQrtj", isAllowQrtj);
        standardData.put("isAllowGxInvoice", isAllowGxInvoice);
        standardData.put("updateTime", updateTime);

        resultJson.put("errcode", errcode);
        resultJson.put("description", description);
        resultJson.put("data", standardData);

        return resultJson;
    }

    /**
     * Requests creation or cancellation of the statistic table for the current period. tjbz
     * defaults to "1" when absent or empty, and cancelStatisticTable sends "0". The call fails
     * with "0201" before any request when the period cannot be obtained. The reply is passed with
     * asyncFlag and the new batch number to DeductionUtils.setBatchNo2Result, and later
     * queryStatisticTable calls need that batch number.
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {

        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        // The current period comes from the inherited syncGetTaxperiod, so a period lookup always
        // runs before the statistic request.
        AisinoService service = AisinoService.newInstance();
        // 生成统计表,取当前属期

        String taxperiod = syncGetTaxperiod(taxNo);

        if (StringUtils.isEmpty(taxperiod)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("获取当前税期失败", "AisinoDeductService_12", "imc-rim-common"));
        }

        LOGGER.info("航信申请统计表参数:{}", bodyJson);

        JSONObject param = new JSONObject();

        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        param.put("batchNo", batchNo);
        // tjssq is the freshly obtained current period; any period the caller put in bodyJson is
        // ignored.
        param.put("tjssq", taxperiod);

        String tjbz = Optional.ofNullable(bodyJson.getString("tjbz")).filter(StringUtils::isNotEmpty)
                .orElse("1");
        param.put("tjbz", tjbz);
        String asyncFlag = bodyJson.getString("asyncFlag");

        JSONObject resultJson = service.postAppJson("jx.rz.cert.statRequest", orgId, taxNo, param);
        LOGGER.info("航信申请统计表返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("生成/取消统计表失败,请重新查询统计表。", "AisinoDeductService_13", "imc-rim-common"));
        }
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);

    }

    /**
     * Reuses the create path with tjbz "0". The flag is written into the caller's bodyJson, so
     * that object is changed after the call.
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        bodyJson.put("tjbz", "0");
        return createStatisticTable(bodyJson);
    }

    /**
     * Confirms the statistic table for the current period with the confirmation password. It needs
     * taxNo and a period from syncGetTaxperiod, and returns "0202" if either is missing. The reply
     * goes through DeductionUtils.setBatchNo2Result so the batch number can be passed to
     * queryConfirmStatisticTable.
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject bodyJson) {

        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        AisinoService service = AisinoService.newInstance();
        // 取当前税期

        String taxperiod = syncGetTaxperiod(taxNo);

        if (StringUtils.isEmpty(taxperiod)) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("获取当前税期失败", "AisinoDeductService_12", "imc-rim-common"));
        }
        // 日志中去掉确认密码
        JSONObject logParam = bodyJson.clone();
        // The secrets are removed from the clone only; bodyJson still holds them and is read again
        // below when qrmm is built.
        logParam.remove("confirmSecret");
        logParam.remove("password");
        LOGGER.info("航信确认统计表参数:{}", logParam);
        JSONObject param = new JSONObject();

        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        param.put("batchNo", batchNo);
        param.put("rzssq", taxperiod);
        // qrbz is always "1"; this method has no path that sends another confirm flag.
        param.put("qrbz", "1");
        String asyncFlag = bodyJson.getString("asyncFlag");
        // 确认密码，未传confirmSecret时取password
        param.put("qrmm", Optional.ofNullable(bodyJson.getString("confirmSecret"))
                .orElseGet(() -> bodyJson.getString("password")));

        JSONObject resultJson = service.postAppJson("jx.rz.cert.certRequest", orgId, taxNo, param);
        LOGGER.info("航信确认统计表返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("确认统计表失败", "AisinoDeductService_14", "imc-rim-common"));
        }
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);

    }

    /**
     * Polls the outcome of a confirmation by batchNo and replaces data with just createTjbbStatus
     * and isFinish. failReason "01" or "02" means finished with status "05", "00" gives "24", and
     * codes "03" to "09" and "99" become errcode "02xx" with a message while status stays empty.
     */
    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        if (StringUtils.isEmpty(bodyJson.getString("batchNo"))) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("查询批次号不能为空。", "AisinoDeductService_15", "imc-rim-common"));
        }

        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.cert.certQuery", orgId, taxNo,
                bodyJson);

        LOGGER.info("航信查询确认统计表返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("查询确认统计表失败,请重新查询统计表。", "AisinoDeductService_16", "imc-rim-common"));
        }

        if (!ResultContant.isSuccess(resultJson)) {
            return resultJson;
        }
        JSONObject data = resultJson.getJSONObject("data");

        // 重新定义标准返回码
        String errcode = "0000";
        // Unknown or missing failReason values keep errcode "0000", an empty status and isFinish
        // false.
        String description = ResManager.loadKDString("认证成功。", "AisinoDeductService_17", "imc-rim-common");
        boolean isFinish = false;
        String createTjbbStatus = "";

        String failReason = data.getString("failReason");
        // 根据返回failReason转换
        if ("01".equals(failReason) || "02".equals(failReason)) {
            createTjbbStatus = "05";
            isFinish = true;
        } else if ("00".equals(failReason)) {

            createTjbbStatus = "24";
        } else if ("03".equals(failReason)) {
            // 转登记纳税人不能统计。
            errcode = "0203";
            description = ResManager.loadKDString("转登记纳税人不能统计。", "AisinoDeductService_8", "imc-rim-common");
        } else if ("04".equals(failReason)) {
            // 企业未认证，撤销认证无效。
            errcode = "0204";
            description = ResManager.loadKDString("企业未认证，撤销认证无效。", "AisinoDeductService_18", "imc-rim-common");
        } else if ("05".equals(failReason)) {
            // 没有符合条件的记录。
            errcode = "0205";
            description = ResManager.loadKDString("没有符合条件的记录。", "AisinoDeductService_19", "imc-rim-common");
        } else if ("06".equals(failReason)) {
            // 提交认证所属期与当前属期不符。
            errcode = "0206";
            description = ResManager.loadKDString("提交认证所属期与当前属期不符。", "AisinoDeductService_10", "imc-rim-common");
        } else if ("07".equals(failReason)) {
            // 当期未到申报期，不能认证。
            errcode = "0207";
            description = ResManager.loadKDString("当期未到申报期，不能认证。", "AisinoDeductService_20", "imc-rim-common");
        } else if ("08".equals(failReason)) {
            // 确认签名密码错误。
            errcode = "0208";
            description = ResManager.loadKDString("确认签名密码错误。", "AisinoDeductService_21", "imc-rim-common");
        } else if ("09".equals(failReason)) {
            // 综合服务平台未设置确认密码。
            errcode = "0209";
            description = ResManager.loadKDString("综合服务平台未设置确认密码。", "AisinoDeductService_22", "imc-rim-common");
        } else if ("99".equals(failReason)) {
            // 其他异常
            errcode = "0299";
            description = ResManager.loadKDString("其他异常", "AisinoDeductService_11", "imc-rim-common");
        }

        JSONObject rtnData = new JSONObject();
        rtnData.put("createTjbbStatus", createTjbbStatus);
        rtnData.put("isFinish", isFinish);

        resultJson.put("errcode", errcode);
        resultJson.put("description", description);
        resultJson.put("data", rtnData);
        return resultJson;
    }

    /**
     * Submits selected invoices for the current period. Each caller row is turned into a remote
     * row carrying number, date, type, effective tax, total tax, selection state, purpose and
     * period. billType "1" switches to the customs form (rzlx "3") where only the number is sent
     * as jkshm, and billType "2" is refused before any remote call. The reply is returned as
     * received, and its outcome is read later through gxInvoicesQuery.
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = syncGetTaxperiod(taxNo);

        if (StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("勾选失败：获取当前税期失败。", "AisinoDeductService_23", "imc-rim-common"));
        }
        // The period is also written back into the caller's bodyJson, changing the object the
        // caller passed in.
        bodyJson.put("taxPeriod", taxPeriod);

        JSONArray invoices = bodyJson.getJSONArray("invoices");
        // The period lookup runs before this check, so an empty invoice list still costs one
        // period request.
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("参数错误", "AisinoDeductService_24", "imc-rim-common"));
        }

        // 组装数据
        JSONObject aisinoParam = new JSONObject();
        // batchNo is taken from the caller rather than generated here, so gxInvoicesQuery must be
        // given the same value.
        aisinoParam.put("batchNo", bodyJson.getString("batchNo"));
        aisinoParam.put("taxNo", taxNo);

        String rzlx = "1";
        String billType = bodyJson.getString("billType");
        if ("1".equals(billType)) {
            rzlx = "3";
        } else if ("2".equals(billType)) {
            return ResultContant.createJSONObject(ErrorType.DKDJ_NONSUPPORT);
        }

        aisinoParam.put("rzlx", rzlx);

        // gxzt : 0未选中 1已选中 2抵扣异常 3已取消
        // yt :0-抵扣 1-退税（已用于出口不得抵扣） 2-转出（不得抵扣）4-代办退税
        Pair<String, String> deductionPurposeMap = DeductionConstant
                .getDeductionPurpose(bodyJson.getString("deductibleMode"));
        JSONArray data = new JSONArray();
        JSONObject newInvoice = null;

        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            newInvoice = new JSONObject();
            if ("3".equals(rzlx)) {
                newInvoice.put("jkshm", invoice.get("invoiceNo"));
            } else {
                newInvoice.put("fpdm", invoice.get("invoiceCode"));
                newInvoice.put("fphm", invoice.get("invoiceNo"));
            }

            newInvoice.put("kprq", invoice.get("invoiceDate"));

            String fplx = HolytaxInvoiceTypeEnum.getHolytaxType(invoice.getLong("invoiceTypeLong"));
            // ELECTRIC_SPECIAL is sent under the SPECIAL_ELECTRON code; every other type code is
            // sent as HolytaxInvoiceTypeEnum.getHolytaxType returns it.
            if (HolytaxInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(fplx)) {
                fplx = HolytaxInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
            }
            newInvoice.put("fplx", fplx);
            newInvoice.put("yxse", BigDecimalUtil.format(invoice.getBigDecimal("effectiveTaxAmount")));

            newInvoice.put("gxzt", deductionPurposeMap.getLeft());

            String yt = deductionPurposeMap.getRight();
            newInvoice.put("yt", yt);
            // The not-deductible reason bdkyy is attached only when yt is "2"; for other purposes
            // notDeductibleType is not sent.
            if ("2".equals(yt)) {
                newInvoice.put("bdkyy", invoice.getString("notDeductibleType"));
            }

            newInvoice.put("se", BigDecimalUtil.format(invoice.getBigDecimal("totalTaxAmount")));
            newInvoice.put("sqskssq", taxPeriod);
            data.add(newInvoice);
        }

        // contentRows equals the number of rows built, one per input invoice, so it matches the
        // size of data.
        aisinoParam.put("contentRows", data.size());
        aisinoParam.put("data", data);

        // 调接口
        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.select.request", orgId, taxNo,
                aisinoParam);
        LOGGER.info("航信勾选发票申请结果返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("勾选发票失败", "AisinoDeductService_25", "imc-rim-common"));
        }
        return resultJson;
    }

    /**
     * Fetches the result of a selection batch and regroups each returned invoice into success,
     * fail or handling under data. Fields are renamed back to caller keys, and failReason is
     * mapped to a selectResult code.
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {

        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.select.query", orgId, taxNo,
                bodyJson);

        LOGGER.info("航信勾选发票查询结果返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("查询勾选发票结果失败。", "AisinoDeductService_26", "imc-rim-common"));
        }

        if (!ResultContant.isSuccess(resultJson)) {
            return resultJson;
        }
        JSONObject data = resultJson.getJSONObject("data");

        JSONArray invoicesData = data.getJSONArray("invoicesData");

        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray handling = new JSONArray();
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONObject invoice = invoicesData.getJSONObject(i);
            JSONObject invoiceParam = new JSONObject();
            // A non-empty jkshm marks a customs record: it becomes invoiceNo with an empty
            // invoiceCode, mirroring how gxInvoices sends rzlx "3" rows.
            if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                invoiceParam.put("invoiceCode", "");
                invoiceParam.put("invoiceNo", invoice.get("jkshm"));
            } else {
                invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                invoiceParam.put("invoiceNo", invoice.get("fphm"));
            }

            invoiceParam.put("invoiceDate", invoice.get("kprq"));
            invoiceParam.put("effectiveTaxAmount", invoice.get("yxse"));
            invoiceParam.put("selectDate", invoice.get("wcsj"));
            invoiceParam.put("deductionPurpose", invoice.get("yt"));
            invoiceParam.put("authenticateFlag", invoice.get("gxzt"));
            invoiceParam.put("notDeductibleType", invoice.get("bdkyy"));
            String selectResult = "";

            // 将航信返回的failReason转换为勾选结果，"35"为处理中
            String failReason = invoice.getString("failReason");
            // Example: failReason "10" gives selectResult "35", which goes to handling. "01" or
            // "11" give "1", which goes to success. Any code not listed, including a missing one,
            // gives an empty selectResult and lands in fail.
            if ("01".equals(failReason) || "11".equals(failReason)) {// 01、11 均视为勾选成功
                selectResult = "1";
            } else if ("02".equals(failReason)) {
                selectResult = "2";
            } else if ("03".equals(failReason)) {
                selectResult = "3";
            } else if ("04".equals(failReason)) {
                selectResult = "4";
            } else if ("05".equals(failReason)) {
                selectResult = "5";
            } else if ("06".equals(failReason)) {
                selectResult = "10";
            } else if ("07".equals(failReason)) {
                selectResult = "21";
            } else if ("08".equals(failReason)) {
                selectResult = "18";
            } else if ("09".equals(failReason)) {
                selectResult = "20";
            } else if ("10".equals(failReason)) {
                selectResult = "35";
            } else if ("12".equals(failReason)) {
                selectResult = "31";
            } else if ("13".equals(failReason)) {
                selectResult = "8";
            } else if ("99".equals(failReason)) {
                selectResult = "34";
            }

            invoiceParam.put("selectResult", selectResult);
            if ("1".equals(selectResult)) {
                success.add(invoiceParam);
            } else if ("35".equals(selectResult)) {
                handling.add(invoiceParam);
            } else {
                fail.add(invoiceParam);
            }
        }

        // The remote data object is emptied and reused, so the original invoicesData and any other
        // remote keys are dropped from the returned reply.
        data.clear();
        data.put("success", success);
        data.put("fail", fail);
        data.put("handling", handling);

        return resultJson;
    }

    /**
     * Reads the period history through DeductStatisticsService.queryTaxPeriodInvoices with no
     * remote call from this class.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
    }

    /**
     * queryStatistics is ignored; both overloads return the same result.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        return queryHistoryStatistics(taxNo, taxPeriod);
    }

    /**
     * Always returns "0200" with an unsupported message and never calls the remote side;
     * drawbackStatisticConfirm below behaves the same way.
     */
    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        return ResultContant.createJSONObject("0200", ResManager.loadKDString("航信接口不支持退税统计功能。",
                "AisinoDeductService_27", "imc-rim-common"));
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return ResultContant.createJSONObject("0200", ResManager.loadKDString("航信接口不支持退税统计功能。",
                "AisinoDeductService_27", "imc-rim-common"));
    }

    /**
     * Forwards paramJson unchanged to the full invoice query and returns the reply as received,
     * including remote failures. A blank taxNo gives "0201" and a null reply gives "0202".
     */
    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("请确认当前企业税号软证书配置是否正确。", "AisinoDeductService_28", "imc-rim-common"));
        }

        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.invoicesQuery", orgId, taxNo, paramJson);
        LOGGER.info("航信全量发票下载结果返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取全量发票失败", "AisinoDeductService_29", "imc-rim-common"));
        }
        return resultJson;
    }

    /**
     * Same pass-through pattern as downFullInvoice but against the invoice state query, and it
     * reuses the same messages for a blank taxNo and a null reply.
     */
    @Override
    public JSONObject queryInvoiceStatus(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("请确认当前企业税号软证书配置是否正确。", "AisinoDeductService_28", "imc-rim-common"));
        }
        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.invoicesStateQuery", orgId, taxNo, paramJson);
        LOGGER.info("航信表头发票下载结果返回:{}-{}", taxNo, resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取全量发票失败", "AisinoDeductService_29", "imc-rim-common"));
        }
        return resultJson;
    }
}
