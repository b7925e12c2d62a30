/*
 * Drives one deduction log record through the tax statistics-table workflow. It queries the
 * table's status, creates the table when it is missing, submits the confirmation signature, and
 * once the table is confirmed updates the authenticate flag on the period's invoices. The record
 * carries state between runs: result_json_tag holds the last statistics data plus the stored
 * confirm_secret, and statistics_status holds the table status. handle_status becomes 1 on
 * success, 2 on failure, or 3 while work remains. Synchronous services finish in one pass. Async
 * services and dkType 4 advance one step per call, keyed off statistics_status 31 (creation
 * submitted) and 32 (confirmation submitted), so the record must pass through deduct again to move
 * on from 3.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class BatchDeductHandleService {

    private static Log LOGGER = LogFactory.getLog(BatchDeductHandleService.class);

    /**
     * Only this overload saves the record. It resolves dkType from the tax number, lets the
     * two-argument overload change fields in memory, then persists with ImcSaveServiceHelper,
     * which also covers the partial updates made on the async path.
     */
    public static void deduct(DynamicObject logObject){
        String taxNo = logObject.getString("tax_no");
        String dkType = DeductionConstant.getDkType(taxNo);
        deduct(logObject, dkType);
        ImcSaveServiceHelper.save(logObject);
    }

    /**
     * Changes the record in memory only, so direct callers of this overload must save logObject
     * themselves. confirm_secret is read from the previously stored result_json_tag so that each
     * later setHandleStatus call can write it back. An empty tag starts from an empty JSONObject,
     * which leaves the secret null.
     */
    public static void deduct(DynamicObject logObject, String dkType) {
        String resultJsonTag = logObject.getString("result_json_tag");
        JSONObject statisticData = new JSONObject();
        if(StringUtils.isNotEmpty(resultJsonTag)) {
            statisticData = JSONObject.parseObject(resultJsonTag);
        }
        String confirmSecret = statisticData.getString("confirm_secret");

        // 异步接口及 dkType 为 4 时走异步流程
        if (DeductionConstant.isAsyncRequest(dkType)
            || "4".equals(dkType)) {
            deductAsync(logObject, dkType, confirmSecret);
            return ;
        }

        String taxNo = logObject.getString("tax_no");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(logObject.get("org"));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType,  orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", batchNo);
        String taxPeriod = "";
        // 查询统计表状态
        JSONObject statisticTable = deductService.getStatisticTable(param);
        String createTjbbStatus = "";
        if (ResultContant.isSuccess(statisticTable)) {
            statisticData = statisticTable.getJSONObject("data");
            createTjbbStatus = statisticData.getString("createTjbbStatus");
            taxPeriod = statisticData.getString("taxPeriod");
            // 3.未生成 生成
            if (StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                param.put("requestId", UUID.randomUUID());
                statisticTable = deductService.createStatisticTable(param);
                // After a successful creation the refreshed status falls through to the checks
                // below, so a table that comes back as CREATED_CONFIRM is confirmed in the same
                // pass.
                if (ResultContant.isSuccess(statisticTable)) {
                    statisticData = statisticTable.getJSONObject("data");
                    createTjbbStatus = statisticData.getString("createTjbbStatus");
                    taxPeriod = statisticData.getString("taxPeriod");
                } else {
                    String failMsg = String.format(ResManager.loadKDString("生成统计表失败:%1$s。", "BatchDeductHandleService_3", "imc-rim-common"),
                            statisticTable.getString("description"));
                    // 标记失败
                    setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
                    // Returning here skips the status checks below, so a failed creation never
                    // attempts confirmation.
                    return;
                }
            }

            // 4.生成未确认状态 确认   5.确认完成 记录成功
            if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                param.put("requestId", UUID.randomUUID());
                // The same stored secret is sent under both the password and confirmSecret keys.
                param.put("password", confirmSecret);
                param.put("confirmSecret", confirmSecret);
                statisticTable = deductService.confirmStatisticTable(param);
                if (ResultContant.isSuccess(statisticTable)) {
                    statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                    statisticData.put("updateTime", new Date());
                    // When the service data lacks taxPeriod, the period falls back to
                    // DeductionConstant.getSkssq for the tax number, because the invoice update
                    // needs it parsed as yyyyMM.
                    if(StringUtils.isEmpty(taxPeriod)) {
                        taxPeriod = DeductionConstant.getSkssq(taxNo);
                    }
                    DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                    // Same invoice update that updateConfirmed performs for the async flow. Here
                    // operateTime comes only from the query or create data, because the confirm
                    // response is never read.
                    deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo, DateUtils.stringToDate(taxPeriod, "yyyyMM"),
                            statisticData.getDate("operateTime"), new String[]{"1", "2"});

                    setHandleStatus(logObject, "1", "", statisticData, confirmSecret);
                } else {
                    String failMsg = String.format(ResManager.loadKDString("确认签名失败:%1$s。", "BatchDeductHandleService_4", "imc-rim-common"),
                            statisticTable.getString("description"));
                    // 标记失败
                    setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
                }
            } else if (StatisticsStatusEnum.CONFIRMED.getCode().equals(createTjbbStatus)) {
                // The table is already confirmed remotely, so this only records success and does
                // not repeat the invoice update.
                statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                setHandleStatus(logObject, "1", "", statisticData, confirmSecret);
            } else {
                String failMsg = String.format(ResManager.loadKDString("当前统计表状态是[%1$s]，不能确认签名。", "BatchDeductHandleService_2", "imc-rim-common"),
                        StatisticsStatusEnum.getNameByCode(createTjbbStatus));
                // 标记失败
                setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
            }
        } else {
            String failMsg = String.format(ResManager.loadKDString("查询统计表失败:%1$s。", "BatchDeductHandleService_5", "imc-rim-common"),
                    statisticTable.getString("description"));
            // 标记失败
            setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
        }
    }

    /**
     * Performs one step of the async flow per call, chosen by the record's statistics_status.
     * Empty starts by querying and then submits creation or confirmation; 31 polls a submitted
     * creation and submits confirmation when it is ready; 32 polls a submitted confirmation and
     * finishes it. Any other stored status leaves the record untouched. Paths that set only
     * update_time and description keep handle_status as it is, so the same step runs again next
     * time.
     */
    private static void deductAsync(DynamicObject logObject, String dkType, String confirmSecret){
        String statisticsStatus = logObject.getString("statistics_status");
        String taxNo = logObject.getString("tax_no");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String resultJsonTag = logObject.getString("result_json_tag");
        JSONObject statisticData = new JSONObject();
        if(StringUtils.isNotEmpty(resultJsonTag)) {
            statisticData = JSONObject.parseObject(resultJsonTag);
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(logObject.get("org"));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType,  orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", batchNo);
        String taxPeriod = "";
        JSONObject statisticTable = null;
        // Error codes looked up by the key etax_deduct_asyn_retrycode. For dkType 4, a failed
        // response carrying one of them only refreshes update_time and description instead of
        // marking the record failed.
        Set<String> etaxAsynErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes("etax_deduct_asyn_retrycode");
        // 确认签名流程
        if ("32".equals(statisticsStatus)) {
            // Polls by the batch_no saved when confirmation was submitted, replacing the one
            // derived from the tax number.
            param.put("batchNo", logObject.getString("batch_no"));
            statisticTable = deductService.queryConfirmStatisticTable(param);
            // A null response leaves the record unchanged, so the poll simply runs again on the
            // next call.
            if (statisticTable==null) {
                return;
            }
            if (ResultContant.isSuccess(statisticTable)) {
                JSONObject data = statisticTable.getJSONObject("data");
                if (DeductionConstant.isAsyncRequest(dkType)) {
                    // Any isFinish value other than the literal string false counts as finished,
                    // including a missing value.
                    if (!"false".equals(data.getString("isFinish"))) {
                        // taxPeriod is still empty at this point, so updateConfirmed falls back to
                        // getSkssq.
                        updateConfirmed(logObject, statisticData, statisticTable, taxPeriod, taxNo);
                        return ;
                    } else {
                        // 尚未完成，等待下次查询
                        logObject.set("update_time", new Date());
                        logObject.set("description", StringUtils.substring(statisticTable.getString("description"), 0, 100));
                        return ;
                    }
                } else {
                    // For the non-async dkType 4 service, the period comes from the confirm
                    // response's taxPeriod instead of the fallback.
                    taxPeriod = data.getString("taxPeriod");
                    updateConfirmed(logObject, statisticData, statisticTable, taxPeriod, taxNo);
                }
            } else {
                // A transient error for dkType 4 keeps status 32, so confirmation is polled again.
                if ("4".equals(dkType) && etaxAsynErrcodes.contains(statisticTable.getString("errcode"))) {
                    logObject.set("update_time", new Date());
                    logObject.set("description", StringUtils.substring(statisticTable.getString("description"), 0, 100));
                    return ;
                } else {
                    String failMsg = String.format(ResManager.loadKDString("确认签名失败:%1$s。", "BatchDeductHandleService_4", "imc-rim-common"),
                            statisticTable.getString("description"));
                    // 标记失败
                    setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
                }
            }
        // 生成统计报表流程，
        } else if ("31".equals(statisticsStatus)) {
            // Polls the creation submitted earlier, using the batch_no that was stored at that
            // time.
            param.put("batchNo", logObject.getString("batch_no"));
            statisticTable = deductService.queryStatisticTable(param);
            if (ResultContant.isSuccess(statisticTable)) {
                statisticData = statisticTable.getJSONObject("data");
                // Only CREATED_CONFIRM moves on to confirmation. Any other status, including a
                // still-uncreated table, is recorded as a failure rather than polled again.
                String createTjbbStatus = statisticData.getString("createTjbbStatus");
                // 生成未确认状态 确认
                if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                    // 调用确认接口
                    applyConfirm(logObject, confirmSecret, param, deductService, statisticData);
                } else {
                    String failMsg = String.format(ResManager.loadKDString("当前统计表状态是[%1$s]，不能确认签名。", "BatchDeductHandleService_2", "imc-rim-common"),
                            StatisticsStatusEnum.getNameByCode(createTjbbStatus));
                    setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
                }
            } else {
                if ("4".equals(dkType) && etaxAsynErrcodes.contains(statisticTable.getString("errcode"))) {
                    logObject.set("update_time", new Date());
                    logObject.set("description", StringUtils.substring(statisticTable.getString("description"), 0, 100));
                    return ;
                } else {
                    String failMsg = String.format(ResManager.loadKDString("生成统计表失败:%1$s。", "BatchDeductHandleService_3", "imc-rim-common"),
                            statisticTable.getString("description"));
                    // 标记失败
                    setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
                }
            }
        } else if (StringUtils.isEmpty(statisticsStatus)) {
            // 查询统计表状态
            statisticTable = deductService.getStatisticTable(param);
            if (ResultContant.isSuccess(statisticTable)) {
                statisticData = statisticTable.getJSONObject("data");
                String createTjbbStatus = statisticData.getString("createTjbbStatus");
                // 未生成则立即生成统计表
                if (StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                    // asyncFlag 1 requests asynchronous creation. The batchNo returned on success
                    // is stored for the later status-31 poll.
                    param.put("asyncFlag", "1");
                    statisticTable = deductService.createStatisticTable(param);
                    if (ResultContant.isSuccess(statisticTable)) {
                        JSONObject data = statisticTable.getJSONObject("data");
                        logObject.set("batch_no", data.getString("batchNo"));
                        // Writing 31 here makes setHandleStatus store statistics_status 31, which
                        // routes the next call to the creation poll.
                        statisticData.put("createTjbbStatus", "31");
                        setHandleStatus(logObject, "3", ResManager.loadKDString("统计报表异步生成中", "BatchDeductHandleService_0", "imc-rim-common"), statisticData, confirmSecret);
                    } else {
                        String failMsg = String.format(ResManager.loadKDString("生成统计表失败:%1$s。", "BatchDeductHandleService_3", "imc-rim-common"),
                                statisticTable.getString("description"));
                        // 标记失败
                        setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
                    }
                } else if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                    // 调用确认接口
                    applyConfirm(logObject, confirmSecret, param, deductService, statisticData);
                } else if (StatisticsStatusEnum.CONFIRMED.getCode().equals(createTjbbStatus)) {
                    statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                    setHandleStatus(logObject, "1", "", statisticData, confirmSecret);
                } else {
                    String failMsg = String.format(ResManager.loadKDString("当前统计表状态是[%1$s]，不能确认签名。", "BatchDeductHandleService_2", "imc-rim-common"),
                            StatisticsStatusEnum.getNameByCode(createTjbbStatus));
                    setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
                }
            } else {
                String failMsg = String.format(ResManager.loadKDString("查询统计表失败:%1$s。", "BatchDeductHandleService_5", "imc-rim-common"),
                        statisticTable.getString("description"));
                // 需要登录且没有可用账号时标记失败，否则继续处理中
                boolean end = false;
                // Only a NEED_LOGIN error with no e-accounts listed for the tax number ends the
                // record as failed (2). Every other query failure stays at 3 with the error as its
                // description, and is retried on the next call.
                if (ErrorType.NEED_LOGIN.getCode().equals(statisticTable.getString("errcode"))) {
                    AwsFpyService service = AwsFpyService.newInstance();
                    String allEaccount = service.getAllEaccount(taxNo);
                    end = StringUtils.isEmpty(allEaccount);
                }
                String status = end ? "2" : "3";
                setHandleStatus(logObject, status, failMsg, statisticData, confirmSecret);
            }
        }
    }

    /**
     * Submits the confirmation asynchronously. On success it stores the returned batchNo and
     * status 32 so the next deductAsync call polls the confirmation. It adds password,
     * confirmSecret and asyncFlag to the caller's param object rather than to a copy.
     */
    private static void applyConfirm(DynamicObject logObject,String confirmSecret, JSONObject param, DeductService deductService, JSONObject statisticData) {
        param.put("password", confirmSecret);
        param.put("confirmSecret", confirmSecret);
        param.put("asyncFlag", "1");
        JSONObject statisticTable = deductService.confirmStatisticTable(param);
        if (ResultContant.isSuccess(statisticTable)) {
            JSONObject data = statisticTable.getJSONObject("data");
            logObject.set("batch_no", data.getString("batchNo"));
            statisticData.put("createTjbbStatus", "32");
            setHandleStatus(logObject, "3", ResManager.loadKDString("统计报表异步确认签名中", "BatchDeductHandleService_1", "imc-rim-common"), statisticData, confirmSecret);
        } else {
            String failMsg = String.format(ResManager.loadKDString("确认签名失败:%1$s。", "BatchDeductHandleService_4", "imc-rim-common"),
                    statisticTable.getString("description"));
            // 标记失败
            setHandleStatus(logObject, "2", failMsg, statisticData, confirmSecret);
        }
    }

    /**
     * Finishes a confirmed table. It marks statisticData CONFIRMED with a new updateTime and
     * copies operateTime from the response data when present. It then resolves the tax period,
     * updates the invoices' authenticate flag and records success. Passing a null secret means
     * confirm_secret is not re-added, but a secret already in statisticData from the stored tag is
     * kept.
     */
    private static void updateConfirmed(DynamicObject logObject, JSONObject statisticData, JSONObject statisticTable, String taxPeriod, String taxNo) {
        statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
        statisticData.put("updateTime", new Date());
        if (statisticTable.get("data")!=null) {
            JSONObject data = statisticTable.getJSONObject("data");
            statisticData.put("operateTime", data.getDate("operateTime"));
        }
        if(StringUtils.isEmpty(taxPeriod)) {
            taxPeriod = DeductionConstant.getSkssq(taxNo);
        }
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo, DateUtils.stringToDate(taxPeriod, "yyyyMM"),
                statisticData.getDate("operateTime"), new String[]{"1", "2"});

        setHandleStatus(logObject, "1", "", statisticData, null);
    }

    /**
     * Both status-only overloads pass null statisticData, so result_json_tag, statistics_status
     * and tax_period stay as they were.
     */
    public static void setHandleStatus(DynamicObject logObject, String status, String desc) {
        setHandleStatus(logObject, status, desc, null, null);
    }

    public static void setHandleStatus(DynamicObject logObject, String status, String desc, String confirmSecret) {
        setHandleStatus(logObject, status, desc, null, confirmSecret);
    }

    /**
     * Writes the outcome onto the record without saving it. When statisticData is given, it
     * becomes the new result_json_tag, so later runs read their status and secret from it.
     */
    public static void setHandleStatus(DynamicObject logObject, String status, String desc, JSONObject statisticData, String confirmSecret) {
        if (statisticData!=null) {
            if (StringUtils.isNotEmpty(confirmSecret)) {
                statisticData.put("confirm_secret", confirmSecret);
            }
            String skssq = statisticData.getString("taxPeriod");
            String createTjbbStatus = statisticData.getString("createTjbbStatus");
            logObject.set("result_json_tag", statisticData.toJSONString());
            // statistics_status is overwritten even when createTjbbStatus is null or blank, but
            // the cache is only updated for a non-blank status.
            logObject.set("statistics_status", createTjbbStatus);
            if (StringUtils.isNotBlank(createTjbbStatus)) {
                DeductionUtils.setStatisticsStatusCahche(logObject.getString("tax_no"), createTjbbStatus);
            }
            if(StringUtils.isNotEmpty(skssq)) {
                // tax_period is replaced only when the data carries a non-empty taxPeriod;
                // otherwise the existing value is kept.
                Date taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
                logObject.set("tax_period", taxPeriod);
            }
        }
        // An empty status keeps the current handle_status, while description and update_time are
        // always replaced.
        if (StringUtils.isNotEmpty(status)) {
            logObject.set("handle_status", status);
        }
        // The description keeps only its first 100 characters. A shorter or null desc is stored
        // unchanged.
        logObject.set("description", StringUtils.substring(desc, 0, 100));
        logObject.set("update_time", new Date());
    }
}
