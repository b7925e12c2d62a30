/*
 * Recognises and verifies an uploaded file by posting it to a remote tenant service instead of
 * handling it locally. The constructor records the file under pageId as "waiting". execute
 * installs the captured request context, calls getRemoteInvoiceResult, and passes the result to
 * dealSuccess unless businessParam carries noDealFlag. getRemoteInvoiceResult builds the request
 * map, picks the organisation id and posts to "RecognitionCheckRemoteApiImpl". It then hands the
 * returned data array to convertUrl for download handling. Any throwable in execute becomes a
 * "fail" cache entry and an empty JSON object.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * @description 远端识别验真任务
 */
public class RecognitionCheckRemoteTask extends RecognitionCheckParentTask {

    public RecognitionCheckRemoteTask(RequestContext ctx, String source, String pageId, JSONObject businessParam, Map<String, Object> customParam, String url, String fileName) {
        super(ctx, source, pageId, businessParam, customParam, url, fileName);
        // The file is marked as waiting when the task is built, so the status already exists while
        // the task sits in the queue.
        saveCacheFile(pageId, url, "waiting");
    }

    @Override
    public JSONObject execute() {
        // 线程池转换线程，这里再放到requestContext中
        logger.info("begin remote RecognitionCheckTask :{},{}", url, fileName);
        try {
            // This must come first because getRemoteInvoiceResult reads the org and user ids from
            // RequestContext.get(), and those must be ctx's rather than the executing thread's.
            RequestContext.copyAndSet(ctx);

            // An empty url returns null without touching the cache, so the entry stays "waiting".
            if (StringUtils.isEmpty(url)) {
                return null;
            }

            //业务代码
            JSONObject invoiceResult = getRemoteInvoiceResult();

            logger.info("发票助手remote最终数据返回：{}-{}", pageId, invoiceResult);
            //缓存redis
            Object noDealFlag = businessParam.get("noDealFlag");
            // Any non-null noDealFlag, even false, skips dealSuccess, but the result is still
            // returned.
            if (noDealFlag == null) {
                dealSuccess(invoiceResult, pageId);
            }
            return invoiceResult;
        } catch (Throwable t) {
            logger.info("RecognitionCheckTask throwable:{}", t);
            saveCacheFile(pageId, url, "fail");
            // The default message embeds ctx's trace id; a KDBizException replaces it with its own
            // message.
            String errorMsg = String.format(ResManager.loadKDString("处理失败：[%s]", "RecognitionCheckTask_0", "imc-rim-common", new Object[0]), ctx.getTraceId());
            if (t instanceof KDBizException) {
                errorMsg = ((KDBizException) t).getMessage();
            }
            saveCacheCause(pageId, url, "fail", errorMsg);
            // A failure returns an empty object rather than null, which lets callers tell it apart
            // from the empty-url case.
            return new JSONObject();
        }
    }

    //获取远端发票详情
    private JSONObject getRemoteInvoiceResult() {
        String fileUrl = "";
        MultiTenantService service = new MultiTenantService();
        // Outside multi-tenant mode fileUrl stays empty. The random file name keeps fileName's
        // extension.
        if (service.isMultiTenant()) {
            fileUrl = service.getRemoteUrl(url, UUID.randomUUID() + "." + FileUtils.getFileType(fileName));
        }
        Map<String, Object> param = Maps.newHashMap();
        param.put("fileUrl", fileUrl);
        param.put("fileName", fileName);
        param.put("source", source);
        param.put("pageId", pageId);
        param.put("businessParam", businessParam);
        param.put("customParam", customParam);

        // 优先使用customParam中的orgId，传递给远端
        long orgId = RequestContext.get().getOrgId();
        // The orgId in customParam wins only when it converts to a positive number. For example
        // "1024" gives 1024, while 0, a negative value or a value whose conversion throws keeps
        // the context org.
        if (customParam != null) {
            try {
                long org = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
                if (org > 0) {
                    orgId = org;
                }
            } catch (Exception e) {
            }
        }
        Long userId = RequestContext.get().getCurrUserId();
        MultiTenantService multiTenantService = new MultiTenantService();
        Object data = multiTenantService.doPost("RecognitionCheckRemoteApiImpl", null, param, orgId, userId);
        logger.info("RecognitionCheckRemoteTask result : {}", data);
        // A null result fails on the next line and a non-JSONObject result fails on this cast;
        // both end in execute's failure branch.
        JSONObject invoiceResult = (JSONObject) data;
        this.convertUrl(invoiceResult.getJSONArray("data"));
        return invoiceResult;
    }

    private void convertUrl(JSONArray data) {
        FileHandleMultiTenantDownService downservice = null;
        try {
            downservice = new FileHandleMultiTenantDownService();
            // Download errors are logged and swallowed, so the recognition result is still
            // returned.
            downservice.insert(data);
        } catch (Exception e) {
            logger.info("异步下载文件失败:", e);
        }
    }


}
