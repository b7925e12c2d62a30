/*
 * Recognises and verifies an uploaded file locally, trying specialised handlers in turn and
 * falling back to general recognition. The constructor records the file as "waiting". execute
 * installs the captured request context, calls getLocalInvoiceResult, passes the result to
 * dealSuccess unless noDealFlag is set, and caches a "fail" status and cause on any throwable.
 * getLocalInvoiceResult resolves the org id and fills a missing rim_user. For recogType other than
 * "2" it tries accounting voucher handling for zip, ofd and pdf, then zip/xml invoice parsing.
 * Only when neither step yields errcode "0000" and the file is not a zip does it use Excel upload
 * or the recognition check service.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;

public class RecognitionCheckTask extends RecognitionCheckParentTask {
    public RecognitionCheckTask(RequestContext ctx, String source, String pageId, JSONObject businessParam, Map<String, Object> customParam, String url, String fileName) {
        super(ctx, source, pageId, businessParam, customParam, url, fileName);
        saveCacheFile(pageId, url, "waiting");
    }

    @Override
    public JSONObject execute() {
        // 线程池转换线程，这里再放到requestContext中
        logger.info("begin local RecognitionCheckTask :{},{}",url, fileName);
        try {
            // Installing ctx first is required because getLocalInvoiceResult reads the org and
            // user ids from RequestContext.get().
            RequestContext.copyAndSet(ctx);

            // An empty url returns null and leaves the cached status at "waiting".
            if (StringUtils.isEmpty(url)) {
                return null;
            }

            JSONObject invoiceResult = getLocalInvoiceResult();
            logger.info("发票助手本地上传最终数据返回：{}-{}", pageId, invoiceResult);

            Object noDealFlag = businessParam.get("noDealFlag");
            if (noDealFlag == null) {
                //通过pageId关联识别结果
                dealSuccess(invoiceResult, pageId);
            }
            return invoiceResult;
        } catch (Throwable t) {
            logger.info("RecognitionCheckTask throwable:{}", t);
            saveCacheFile(pageId, url, "fail");
            // A MsgException supplies its own error message as the cause; every other throwable
            // gets the generic message with ctx's trace id.
            if (t instanceof MsgException) {
                saveCacheCause(pageId, url, "fail", ((MsgException) t).getErrorMsg());
            } else {
                saveCacheCause(pageId, url, "fail", String.format(ResManager.loadKDString("处理失败：[%s]", "RecognitionCheckTask_0", "imc-rim-common", new Object[0]), ctx.getTraceId()));
            }
            return new JSONObject();
        }

    }


    /**
     * 获取本地发票详情
     */
    private JSONObject getLocalInvoiceResult() throws Exception {
        JSONObject invoiceResult = new JSONObject();
        // 优先使用customParam中的orgId
        Long orgId = RequestContext.get().getOrgId();
        // The orgId in customParam replaces the context org only when it converts to a positive
        // value; a zero, negative or unconvertible value is ignored.
        if (customParam != null) {
            try {
                long org = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
                if (org > 0) {
                    orgId = org;
                }
            } catch (Exception e) {
            }
        }

        String recogType = "";
        if (businessParam != null) {
            recogType = businessParam.getString("recogType");
            // A rim_user below 1 is overwritten in businessParam with the current user id before
            // businessParam reaches the handlers below.
            long rim_user = BigDecimalUtil.transDecimal(businessParam.get("rim_user")).longValue();
            if (rim_user < 1) {
                businessParam.put("rim_user", RequestContext.get().getCurrUserId());
            }
        }
        // recogType "2" skips both specialised steps and leaves invoiceResult empty, so errcode is
        // missing and the fallback runs unless the file is a zip.
        if(!"2".equals(recogType)) {
            boolean isNeedDeal = FileUtils.checkFileType(fileName, "zip", "ofd", "pdf");
            if (isNeedDeal) {
                //电子会计凭证处理
                ElectAccVoucherService electAccVoucherService = new ElectAccVoucherService();
                invoiceResult = electAccVoucherService.dealVoucher(url, fileName, orgId, businessParam, null);
            }
            //电子发票处理
            boolean isZipXmlEI = FileUtils.checkFileType(fileName, "zip", "xml");
            // The zip/xml parser runs only if the voucher step did not already return "0000". For
            // a zip, a failed voucher result is replaced; an xml file never went through the
            // voucher step.
            if (isZipXmlEI && !"0000".equals(invoiceResult.getString("errcode"))) {
                invoiceResult = EInvoiceZipXmlDealService.analysisAndCheckSave(url, fileName, orgId, businessParam, null);
            }
        }

        String xbrlErrCode = invoiceResult.getString("errcode");

        // For example, a pdf whose voucher step returned errcode "1001" gives true here and goes
        // on to recognitionCheckInvoice.
        boolean dealResult = (StringUtils.isEmpty(xbrlErrCode) || !xbrlErrCode.equals("0000"));

        boolean isZip = FileUtils.checkFileType(fileName, "zip");

        // Zip files never reach the fallback. A zip with no successful earlier step returns the
        // last handler's result, or the empty object under recogType "2".
        if (dealResult && !isZip) {
            if (FileUtils.isExcel(fileName)) {
                //通过excel上传发票信息
                invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(url, fileName, null, businessParam);
            } else {
                //识别查验发票
                logger.info("RecognitionCheckTask识别url:{}{}", fileName, url);
                invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, null, businessParam);

            }

        }

        return invoiceResult;
    }


}
