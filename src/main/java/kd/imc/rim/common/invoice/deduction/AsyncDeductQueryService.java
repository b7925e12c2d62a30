/*
 * Answers status queries for asynchronous deduction tasks recorded in rim_select_log.
 * queryAsyncResult validates taxNo and taskNo, takes a distributed lock for that pair, loads the
 * log row and passes it to query. query returns the stored result for finished rows and otherwise
 * calls the subclass's getResult. Subclasses feed service responses to handleAsyncRequest or
 * handleNotAsyncRequest. These map a response to handle_status "1" (success), "2" (failure) or "3"
 * (still handling) and persist it through updateSelectLogStatus, which also stores the full JSON
 * that later short-circuits query. Successful outcomes also update deduction statistics.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;

public abstract class AsyncDeductQueryService {

    private static Log LOGGER = LogFactory.getLog(AsyncDeductQueryService.class);

    /**
     * 查询字段
     */
    protected static final String SELECT_FILEDS = "batch_no,tax_period,org,tax_no,total_num,success_num,"
        + "fail_num,handle_status,create_time,update_time,bill_type,task_no,async_flag,"
        + "result_json,result_json_tag,operate_type,description,handle_num,statistics_status";

    protected static final String LOCK_KEY = "rim.AsyncDeductQueryService-";

    public JSONObject queryAsyncResult(JSONObject param) {
        // 参数校验
        checkParam(param);

        // 获取请求税号，任务号
        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");

        String lockKey = LOCK_KEY + taxNo + taskNo;
        // try-with-resources releases the lock on every return path, including exceptions thrown
        // by query or getResult.
        try (DLock lock =
            DLock.create(lockKey, ResManager.loadKDString("异步数据查询", "AsyncDeductQueryService_0", "imc-rim-common", new Object[0]))) {
            // When the lock is held by another request for the same tax number and task, the
            // caller gets a "handling" style response instead of a second concurrent service call.
            if (lock.tryLock()) {
                QFilter qFilter = new QFilter("task_no", "=", taskNo)
                    .and("tax_no", "=", taxNo);
                DynamicObject selectLog = BusinessDataServiceHelper.loadSingle("rim_select_log", SELECT_FILEDS, qFilter.toArray());
                // 判空处理
                if (ObjectUtils.isEmpty(selectLog)) {
                    // A row that is missing for the given pair is reported with the TAX_NO_NULL
                    // error code, not PARAM_ERROR.
                    return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.
                        loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确。", "AsyncDeductQueryService_1", "imc-rim-common", new Object[0]));
                }
                // 请求服务查询
                return query(selectLog);
            } else {
                LOGGER.info("{}任务号请求频繁", taskNo);
                return getHandlingResult(ResManager
                    .loadKDString("任务号请求频繁，请稍后再试。", "AsyncDeductQueryService_2", "imc-rim-common", new Object[0]));
            }
        }
    }

    /**
     * Public entry for callers that already hold a loaded row; it takes no lock of its own.
     */
    public JSONObject query(DynamicObject selectLog) {
        // 判空处理
        if (ObjectUtils.isEmpty(selectLog)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                ResManager.loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确。", "AsyncDeductQueryService_1", "imc-rim-common", new Object[0]));
        }
        String operateType = selectLog.getString("operate_type");

        // 操作类型校验
        checkOperateType(operateType);

        // 已完成且有结果时直接返回保存的结果
        String handleStatus = selectLog.getString("handle_status");
        String resultJsonTag = selectLog.getString("result_json_tag");
        // Only terminal statuses 1 and 2 with a saved result_json_tag are answered from storage.
        // Status "3", any other status, or an empty tag falls through to a fresh service call.
        if (("1".equals(handleStatus) || "2".equals(handleStatus)) && !StringUtils.isEmpty(resultJsonTag)) {
            return JSON.parseObject(resultJsonTag);
        }

        return getResult(selectLog);
    }

    /**
     * 请求服务查询
     *
     * @param selectLog 任务日志
     * @return 返回查询结果
     */
    public abstract JSONObject getResult(DynamicObject selectLog);

    /**
     * 参数校验
     *
     * @param param 前端传参
     */
    public void checkParam(JSONObject param) {
        // Checks run in order, so only the first missing item (body, then taxNo, then taskNo) is
        // reported, each as a MsgException with PARAM_ERROR.
        if (ObjectUtils.isEmpty(param)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("参数为空", "AsyncDeductQueryService_3", "imc-rim-common", new Object[0]));
        }

        if (StringUtils.isEmpty(param.getString("taxNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("税号不能为空", "AsyncDeductQueryService_4", "imc-rim-common", new Object[0]));
        }

        if (StringUtils.isEmpty(param.getString("taskNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("任务号不能为空。", "AsyncDeductQueryService_5", "imc-rim-common", new Object[0]));
        }
    }

    /**
     * Requires pageNo to be present, convertible to int and at least 1. A conversion failure from
     * getIntValue is rethrown as the "not an integer" error.
     */
    public void checkPageNo(JSONObject param) {
        if (ObjectUtils.isEmpty(param.get("pageNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("当前页码不能为空。", "AsyncDeductQueryService_6", "imc-rim-common", new Object[0]));
        }
        int pageNo;
        try {
            pageNo = param.getIntValue("pageNo");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("当前页码不是整数。", "AsyncDeductQueryService_7", "imc-rim-common", new Object[0]));
        }
        if (pageNo <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("当前页码应大于等于1。", "AsyncDeductQueryService_8", "imc-rim-common", new Object[0]));
        }
    }

    /**
     * Normalises pageSize in place. If it is absent, the configured default is used (100 when
     * unset). The value must then lie between 1 and the configured maximum (1000 when unset). With
     * both defaults, a missing pageSize becomes 100, while 1500 is rejected.
     */
    public void checkPageSize(JSONObject param) {
        Integer pageSize;
        // pageSize不是整数，报错
        try {
            pageSize = param.getInteger("pageSize");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("分页数量不是整数。", "AsyncDeductQueryService_11", "imc-rim-common", new Object[0]));
        }
        // 读取配置
        if (ObjectUtils.isEmpty(pageSize)) {
            pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(100, "async_query_pagesize");
        }
        // pageSize小于1报错
        if (pageSize <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("分页数量应大于等于1。", "AsyncDeductQueryService_9", "imc-rim-common", new Object[0]));
        }
        // pageSize 最大值从配置读取，默认1000
        int pageSizeMax = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "async_query_max_pagesize");
        if (pageSize > pageSizeMax) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                String.format(ResManager.loadKDString("分页数量小于等于%s。", "AsyncDeductQueryService_10", "imc-rim-common", new Object[0]), pageSizeMax));
        }
        // The validated Integer is written back so later code reads a number even if the caller
        // sent a string or nothing.
        param.put("pageSize", pageSize);
    }

    /**
     * 操作类型校验
     *
     * @param operateType 操作类型
     */
    public void checkOperateType(String operateType) {
        // 子类实现
    }

    /**
     * 更新选择日志
     *
     * @param selectLog 选择日志
     * @param resultJson     结果
     * @param handleStatus   操作状态
     */
    protected void updateSelectLogStatus(DynamicObject selectLog, JSONObject resultJson, String handleStatus) {
        // An empty row or result returns without saving, so nothing is persisted for a null
        // response.
        if (ObjectUtils.isEmpty(selectLog) || ObjectUtils.isEmpty(resultJson)) {
            return;
        }
        // 描述截取前100个字符，避免超长
        String description = resultJson.getString("description");
        // Only description is capped at 100 characters; the full response still goes into
        // result_json_tag below.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        selectLog.set("description", description);
        selectLog.set("handle_status", handleStatus);
        selectLog.set("result_json_tag", resultJson.toJSONString());
        selectLog.set("update_time", new Date());
        // Saved immediately, so a concurrent query sees the new status and stored result.
        SaveServiceHelper.save(new DynamicObject[] {selectLog});
    }

    /**
     * 处理异步请求
     *
     * @param selectLog 选择日志
     * @param result 结果
     * @param authenticateFlag 认证标识
     * @return 返回
     */
    protected JSONObject handleAsyncRequest(DynamicObject selectLog, JSONObject result, String authenticateFlag) {
        if (ResultContant.isSuccess(result)) {
            // 操作异步接口，判断数据是否请求完成
            JSONObject data = result.getJSONObject("data");
            // An unfinished remote job returns STATUS_HANDLING without touching the row. A missing
            // isFinish counts as finished.
            if ("false".equals(data.getString("isFinish"))) {
                return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING);
            }
            // 成功时更新状态并统计抵扣
            String skssq = CommonUtils.getJsonValue(data, String.class, "taxPeriod", "skssq");
            updateSelectLogStatus(selectLog, result, "1");
            DeductStatisticsService.updateDeduction(selectLog.getString("tax_no"), authenticateFlag, skssq, data.getDate("operateTime"));
        }else {
            // ETAX_HANDLING_1 is treated as still in progress and leaves the row unchanged. Every
            // other failure is stored as status 2.
            if (result != null && ErrorType.ETAX_HANDLING_1.getCode().equals(result.getString("errcode"))) {
                return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING);
            } else {
                updateSelectLogStatus(selectLog, result, "2");
            }
        }
        return result;
    }

    /**
     * 处理同步请求失败的问题
     *
     * @param selectLog 选择日志
     * @param result 结果
     * @param authenticateFlag 认证标识
     * @return 返回
     */
    protected JSONObject handleNotAsyncRequest(DynamicObject selectLog, JSONObject result, String authenticateFlag) {
        // The incremented handle_num is only persisted when updateSelectLogStatus saves, which
        // requires a non-empty result.
        int handleNum = selectLog.getInt("handle_num");
        selectLog.set("handle_num", ++handleNum);
        // 成功时更新为处理成功并统计抵扣
        if (ResultContant.isSuccess(result)) {
            updateSelectLogStatus(selectLog, result, "1");
            DeductStatisticsService.updateDeduction(selectLog.getString("tax_no"), authenticateFlag);
            return result;
        }
        // 不可重试的错误码，更新为失败状态，轮询任务将不再继续执行该任务
        Set<String> etaxRetryErrcodes = DeductionUtils.getEtaxRetryErrcodes();
        // Error codes outside the configured retry set fail the task at once. A null result skips
        // this check and goes on to the attempt limit.
        if (result != null && !etaxRetryErrcodes.contains(result.getString("errcode"))) {
            updateSelectLogStatus(selectLog, result, "2");
            return result;
        }
        // 超过次数，更新为失败状态，轮询任务将不再继续执行该任务
        int num = InvoiceDownloadConstant.getPageSizeFromConfig(5, "async_handle_num");
        // With the default limit of 5, attempts 1–5 leave the row at status 3; the attempt that
        // raises handle_num to 6 marks it failed.
        if (handleNum > num) {
            updateSelectLogStatus(selectLog, result, "2");
            return result;
        }
        // 其余情况置为处理中，轮询时再处理
        updateSelectLogStatus(selectLog, result, "3");
        return getHandlingResult(result);
    }

    /**
     * 获取处理中结果
     *
     * @param result 结果
     * @return 返回结果
     */
    protected JSONObject getHandlingResult(JSONObject result) {
        // A null response yields an empty description, which gives the plain STATUS_HANDLING name.
        String description = result != null ? result.getString("description") : "";
        return getHandlingResult(description);
    }

    /**
     * 获取处理中结果
     *
     * @param description 描述
     * @return 返回结果
     */
    protected JSONObject getHandlingResult(String description) {
        // A non-empty description is appended in brackets, as "<handling name>[<description>]".
        if (StringUtils.isNotEmpty(description)) {
            description = String.format("%s[%s]", ErrorType.STATUS_HANDLING.getName(), description);
        } else {
            description = ErrorType.STATUS_HANDLING.getName();
        }
        return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING.getCode(), description);
    }

    /**
     * 当前是否是rpa异步请求
     *
     * @return 异步请求
     */
    protected boolean isRpaAsync(String asyncFlag, String dkType, String taxNo, String batchNo) {
        // True only for async flag "1" with deduction type "4" and a batch number not prefixed by
        // the tax number. batchNo must be non-null here.
        return "1".equals(asyncFlag) && "4".equals(dkType) && !(batchNo.startsWith(taxNo));
    }
}
