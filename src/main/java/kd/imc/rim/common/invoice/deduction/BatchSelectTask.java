/*
 * Runs one tax number's batch invoice selection as a Callable and returns a result JSON tagged
 * with the task title and type. Before calling the dkType-specific select service, it stops early
 * and caches a tip for the request's invoices when the taxpayer is small-scale or the statistics
 * table is locked. It also stops early after a failed login check under synchronous selection or
 * the not_select_login_fail setting. It writes rpa_select_syn into requestBody, and after a failed
 * login also errcode and description, so the select service sees them. Any exception is logged and
 * turned into a 0001 result carrying its message.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

public class BatchSelectTask implements Callable<JSONObject> {

    private static Log LOGGER = LogFactory.getLog(BatchSelectTask.class);

    /**
     * call() changes this request in place before handing it to the select service.
     */
    private JSONObject requestBody;

    private String taxNo;

    /**
     * title and taskType are echoed into the result as deduct_title and taskType.
     */
    private String title;
    private String taskType;
    private RequestContext rc;

    public BatchSelectTask(JSONObject requestBody, String taxNo, RequestContext rc, String title, String taskType) {
        this.requestBody = requestBody;
        this.taxNo = taxNo;
        this.rc = rc;
        this.title = title;
        this.taskType = taskType;
    }

    @Override
    public JSONObject call() throws Exception {
        // Applies the captured RequestContext before any lookup, since call() may run on a
        // different thread from the one that built the task.
        RequestContext.copyAndSet(rc);
        try {
            LOGGER.info("批量勾选开始{}", taxNo);
            JSONObject resultInfo = ResultContant.createSuccessJSONObject();
            resultInfo.put("deduct_title", title);
            resultInfo.put("taskType", taskType);
            // 判断是否为小规模纳税人
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                JSONArray invoices = requestBody.getJSONArray("invoices");
                DeductionUtils.setCacheTip(taxNo, invoices, ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName(), resultInfo);
                return resultInfo;
            }

            String notSelectLoginFail = RimConfigUtils.getConfig("not_select_login_fail");
            String rpaSelectSyn = requestBody.getString("rpa_select_syn");
            String dkType = DeductionConstant.getDkType(taxNo);
            Long currentOrgId = requestBody.getLong("orgId");
            JSONArray invoices = requestBody.getJSONArray("invoices");

            // When the caller left the mode blank, it comes from DeductionUtils.isSyncSelect as 1
            // for sync or 0 otherwise. The value is stored back for the select service.
            if (StringUtils.isBlank(rpaSelectSyn)){
                rpaSelectSyn = DeductionUtils.isSyncSelect(taxNo) ? "1" : "0";
                requestBody.put("rpa_select_syn", rpaSelectSyn);
            }

            //判断登陆情况
            String loginStatus=requestBody.getString("login_status");
            String failMsg=requestBody.getString("check_msg");
            // login_status 0 marks a failed login. If neither the sync mode nor
            // not_select_login_fail is 1, selection still proceeds with the errcode and
            // description attached.
            if ("0".equals(loginStatus)){
                requestBody.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
                requestBody.put("description", failMsg);
                if ("1".equals(rpaSelectSyn) || "1".equals(notSelectLoginFail)) {
                    JSONObject resultParam = ResultContant.createSuccessJSONObject();
                    StringBuilder resultMessage = new StringBuilder();
                    resultMessage.append(taxNo).append("：").
                            append(failMsg).append(ViewUtil.LINE_SEPARATOR);
                    resultParam.put("message", resultMessage.toString());
                    resultParam.put("successNum", 0);
                    // Every invoice counts as failed, so 5 invoices give successNum 0 and failNum
                    // 5.
                    resultParam.put("failNum", invoices.size());
                    // 缓存操作结果
                    DeductionUtils.setOperationResult2Cache(resultParam, resultInfo);
                    return resultInfo;
                }
            }

            // 统计表锁定校验
            String deductibleMode = requestBody.getString("deductibleMode");
            // The statistics-table lock check is skipped when deductibleMode is 2 or -2.
            if (!"2".equals(deductibleMode) && !"-2".equals(deductibleMode) && DeductionUtils.checkStatisticsStatus(taxNo, currentOrgId)) {
                DeductionUtils.setCacheTip(taxNo, invoices, ErrorType.STATISTICS_STATUS_LOCKED.getName(), resultInfo);
                return resultInfo;
            }

            DeductSelectService service = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            JSONObject selectRtn = service.batchSelectInvoices(requestBody);
            DeductionUtils.setOperationResult2Cache(selectRtn, resultInfo);
            return resultInfo;
        } catch(Exception e) {
            LOGGER.error("批量勾选异常", e);
            // Any failure, including one thrown by the select service, becomes a 0001 result
            // instead of propagating to the caller of call().
            return ResultContant.createJSONObject("0001", e.getMessage());
        }
    }
}
