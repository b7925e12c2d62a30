/*
 * Validates an uploaded Excel invoice file, opens its stored attachment as a decoded stream and
 * hands it to one of three ExcelInvoiceUploadHelper routines, chosen by the itemKey or resource in
 * businessParam. The outcome is returned as a JSON object with an errcode, a localized
 * description, the success rows in data and, where present, failData and tips. A single shared
 * instance is obtained through getInstance; the upload method keeps no state between calls.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class ExcelInvoiceUploadService {

    /**
     * Created lazily by getInstance and then reused for every caller.
     */
    private static ExcelInvoiceUploadService instance = null;

    private ExcelInvoiceUploadService(){

    }

    public static ExcelInvoiceUploadService getInstance(){
        // Holding the class lock for the check and the assignment means concurrent first calls
        // still create only one instance.
        synchronized (ExcelInvoiceUploadService.class){
            if (null == instance){
                instance = new ExcelInvoiceUploadService();
            }
            return instance;
        }
    }

    private static Log logger = LogFactory.getLog(ExcelInvoiceUploadService.class);
    
    
    public JSONObject uploadExcelInvoice(String fileUrl, String fileName, IRecognitionListener recognitionListener, JSONObject businessParam) {

        // An empty or non-Excel file name returns the fail result before any file is fetched.
        if (StringUtils.isEmpty(fileName) || !FileUtils.isExcel(fileName)){
            return InvoiceUploadErrorType.getFailResult();
        }

        // The request context's org is the default; an org_id in businessParam overrides it, so
        // callers can upload on behalf of another org.
        Long orgId = RequestContext.get().getOrgId();
        if(businessParam == null){
            // Replacing a null map with an empty one lets the later getString and getBoolean
            // lookups run without null checks.
            businessParam = new JSONObject();
        }
        if(businessParam != null && businessParam.getLong("org_id") != null){
            orgId = businessParam.getLong("org_id");
        }
        JSONObject tips = new JSONObject();
        JSONObject result = new JSONObject();
        int excelType = 0;
        JSONArray recognitionResultData = null;
        // Try-with-resources closes the decoded stream on success and on failure; a fetch or
        // decode error goes to the catch block like any helper error.
        try(InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))){
            JSONArray failResultData = null;
            Boolean isAdmin = Boolean.FALSE;
            if (businessParam != null && businessParam.getBoolean("isAdmin")!=null){
                isAdmin = businessParam.getBoolean("isAdmin");
            }
            // fileParam carries everything the helpers read, so they need no direct access to
            // businessParam.
            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", fileUrl);
            fileParam.put("isAdmin",isAdmin);
            fileParam.put("orgId",orgId);
            fileParam.put("itemKey",businessParam.getString("itemKey"));
            fileParam.put("resource",businessParam.getString("resource"));

            // Only this branch and the resource branch add a trailing desc entry saying the import
            // runs in the background; the tax branch does not pass the stream, only fileParam.
            if ("import_tax_excel".equals(businessParam.getString("itemKey")) || "import_hgjk_full".equals(businessParam.getString("itemKey"))) {
                JSONObject recognitionResult = ExcelInvoiceUploadHelper.getResolveTaxExcelResult(fileParam, recognitionListener,tips);
                recognitionResultData = recognitionResult.getJSONArray("successData");
                recognitionResultData.add(new JSONObject().fluentPut("desc",ResManager.loadKDString("数据导入正在后台执行。","ExcelInvoiceUploadService_0","imc-rim-common", new Object[0])));
                failResultData = recognitionResult.getJSONArray("failData");
            } else if ("收票管理".equals(businessParam.getString("resource"))) {//收票管理
                JSONObject recognitionResult = ExcelInvoiceUploadHelper.getResolveResult(fileInputStream,fileParam, recognitionListener,tips);
                recognitionResultData = recognitionResult.getJSONArray("successData");
                recognitionResultData.add(new JSONObject().fluentPut("desc",ResManager.loadKDString("数据导入正在后台执行。","ExcelInvoiceUploadService_0","imc-rim-common", new Object[0])));
                failResultData = recognitionResult.getJSONArray("failData");
            }else{
                JSONObject recognitionResult = ExcelInvoiceUploadHelper.recognitionFpzsExcel(fileParam, recognitionListener);
                recognitionResultData = recognitionResult.getJSONArray("successData");
                failResultData = recognitionResult.getJSONArray("failData");
            }

            result.put("errcode", "0000");
            result.put("description", ResManager.loadKDString("识别查验成功","ExcelInvoiceUploadService_1","imc-rim-common", new Object[0]));
            result.put("data", recognitionResultData);
            // failData is left out when empty, so callers must treat its absence as no failed
            // rows.
            if(!CollectionUtils.isEmpty(failResultData)){
                result.put("failData", failResultData);
            }
            // excelType is never reassigned, so it is always reported as 0.
            result.put("excelType",Integer.valueOf(excelType));
            result.put("tips", tips);

        } catch (Exception e) {
            logger.info("上传excel出错：",e);
            // The localized message wraps the exception text, for example producing the template
            // with "timeout" in place of %1$s.
            String format = String.format(ResManager.loadKDString("识别查验失败：%1$s。","ExcelInvoiceUploadService_2","imc-rim-common", new Object[0]), e.getMessage());
            // Only import_tax_excel gets the bare exception message; import_hgjk_full still gets
            // the wrapped form.
            if ("import_tax_excel".equals(businessParam.getString("itemKey"))) {
                format = e.getMessage();
            }
            // On failure data holds a single desc entry with the exception message, and neither
            // failData nor tips is set.
            recognitionResultData = new JSONArray();
            recognitionResultData.add(new JSONObject().fluentPut("desc",e.getMessage()));
            result.put("errcode", "0001");
            result.put("description", format);
            result.put("data", recognitionResultData);
        }
        return result;
    }

}
