/*
 * Wraps the cloud calls for three-way matching of invoices against bills: applying for a match,
 * querying its result by batch number, and uploading a CSV file. The two JSON methods validate
 * their input and add a client-platform value. They then choose a private or public API key
 * depending on whether rim_bill_match/request_url is configured, and post through AwsFpyService,
 * turning a null reply into error 0202. The upload builds its own URL with an access token and
 * posts the stream through HttpUtil. Errors are returned as JSON objects with an error code and
 * are not thrown.
 */
package kd.imc.rim.common.billmatch.service;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class BillMatchApiService {

    private static Log LOGGER = LogFactory.getLog(BillMatchApiService.class);

    /**
     * This path is appended to the AwsFpyService base URL, and uploadFile adds the token and
     * encryption type as query parameters.
     */
    private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";


    /**
     * 申请三单匹配
     * @param paramJson
     * @return
     */
    public JSONObject applyMatch(JSONObject paramJson){
        // Missing input is rejected with error 0201 before any field is read.
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误","NewEtaxDeductService_1","imc-rim-common", new Object[0]));
        }
        Long orgId=paramJson.getLong("orgId");
        //目标文件路径
        String targetUrl=paramJson.getString("targetUrl");
        //候选文件路径
        String candidateUrl=paramJson.getString("candidateUrl");
        // Both file locations are required, which the error text names as the invoice file and the
        // warehouse-receipt file.
        if(kd.imc.rim.common.utils.StringUtils.isBlank(targetUrl) || kd.imc.rim.common.utils.StringUtils.isBlank(candidateUrl) ){
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("发票和入库单文件url必传","BillMatchApiService_1","imc-rim-common", new Object[0]));
        }
        // These extra values are passed to the cloud call, and the value common identifies the
        // calling platform.
        Map<String,Object> params = new HashMap<>(1);
        params.put("client-platform","common");
        String taxNo = paramJson.getString("taxNo");
        JSONObject body = new JSONObject();
        // The whole input, including orgId and both URLs, is forwarded as the body; only taxNo is
        // removed, because it is passed to the call as its own argument.
        body.putAll(paramJson);
        body.remove("taxNo");
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = null;
        // A non-empty private URL switches to the _private API key, so the same body is sent to a
        // privately configured endpoint.
        String privateRequestUrl = ImcConfigUtil.getValue("rim_bill_match","request_url");
        if(kd.imc.rim.common.utils.StringUtils.isNotEmpty(privateRequestUrl)){
            resultJson = service.postAppJsonByTenantNew("bill_match_apply_private", orgId,body,params,taxNo,false);
        }else {
            resultJson = service.postAppJsonByTenantNew("bill_match_apply", orgId,body,params,taxNo,false);
        }


        // A null reply becomes error 0202, so callers always get a JSON object back.
        if(null == resultJson){
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("申请三单匹配失败","NewEtaxDeductService_101","imc-rim-common", new Object[0]));
        }
        LOGGER.info("申请三单匹配返回结果:{}-{}",taxNo,resultJson);
        return resultJson;
    }

    /**
     * 查询三单匹配结果
     * @param paramJson
     * @return
     */
    public JSONObject getMatchResult(JSONObject paramJson){
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误","NewEtaxDeductService_1","imc-rim-common", new Object[0]));
        }
        String batchNo=paramJson.getString("batchNo");
        // The batch number is sent below as taskId, and a blank one returns the PARAM_NULL error.
        if(StringUtils.isBlank(batchNo)){
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // Unlike applyMatch, this method reads the organization from the key org, not orgId.
        Long org=paramJson.getLong("org");
        String taxNo=paramJson.getString("taxNo");
        LOGGER.info("开始查询三单匹配结果-申请参数:批次号{}，机构id，{}, 税号：{}",batchNo,org,taxNo);
        Map<String,Object> params = new HashMap<>(1);
        params.put("client-platform","common");
        JSONObject body = new JSONObject();
        body.put("taskId",batchNo);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = null;
        String privateRequestUrl = ImcConfigUtil.getValue("rim_bill_match","request_url");
        if(kd.imc.rim.common.utils.StringUtils.isNotEmpty(privateRequestUrl)){
            resultJson = service.postAppJsonByTenantNew("bill_match_query_private", org,body,params,taxNo,false);
        }else {
            resultJson = service.postAppJsonByTenantNew("bill_match_query", org,body,params,taxNo,false);
        }

        if(null == resultJson){
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("申请三单匹配失败","NewEtaxDeductService_101","imc-rim-common", new Object[0]));
        }
        LOGGER.info("开始查询三单匹配结果-返回结果：{}",resultJson);
        return resultJson;
    }


    /**
     * 上传发票或入库单
     * @param orgId
     * @param billInputStream
     * @param type
     * @return
     */
    public JSONObject uploadFile(Long orgId, InputStream billInputStream,String type) {
        BufferedInputStream is = null;
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            // The token and base URL come from the organization's cloud settings, and the token
            // goes into the query string together with encry_type=GCM.
            String accessToken = awsFpyService.getAccessToken(orgId);
            String url = awsFpyService.getBaseUrl() + UPLOAD_ZIP_URL + "?access_token=" + accessToken + "&encry_type=" + "GCM";
            String proxy = awsFpyService.getProxy();
            is = new BufferedInputStream(billInputStream);
            String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("client-platform", "common");
            JSONObject awsConfig = awsFpyService.getAwsConfig(orgId);
            // The MsgException thrown here is caught below and reported as the generic 0002 upload
            // error, so callers never receive code 0001.
            if (awsConfig == null) {
                LOGGER.info("当前组织未配置发票云接口参数，请先配置发票云接口参数");
                throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_2", "imc-rim-common", new Object[0]));
            }
            // The file is named from the type plus a 14-digit timestamp, so type T gives
            // T_yyyyMMddHHmmss.csv, and the organization's client_id is passed along with it.
            JSONObject uploadResult = HttpUtil.uploadZipFile(url, proxy, is, type+"_" + dateStr + ".csv",headers , awsConfig.getString("client_id"));
            // A null upload result is returned as null, not as an error object, so callers must
            // check for it.
            if (uploadResult == null) {
                LOGGER.info("上传文件流失败");
                return uploadResult;
            }
            Object errcode = uploadResult.get("errcode");
            JSONObject data = uploadResult.getJSONObject("data");
            // On success the file location is lifted from data.originalUrl to the top level and
            // data is dropped. A success without that location is changed to 0002, and any other
            // error code passes through unchanged.
            if ("0000".equals(errcode)) {
                if (data != null && kd.imc.rim.common.utils.StringUtils.isNotEmpty(data.getString("originalUrl"))) {
                    uploadResult.put("originalUrl", data.getString("originalUrl"));
                    uploadResult.remove("data");
                } else {
                    LOGGER.info("上传文件流失败，返回data为空或originalUrl地址为空");
                    uploadResult.put("errcode", "0002");
                }
            }
            return uploadResult;
        } catch (Exception e) {
            // Any failure, including a missing config, is logged and reported as error 0002.
            LOGGER.error(e.getMessage(), e);
            return ResultContant.createJSONObject("0002", ResManager.loadKDString("文件上传有误","BillMatchApiService_0","imc-rim-common", new Object[0]));
        } finally {
            // The wrapper and the caller's stream are both closed whatever the outcome, so the
            // caller must not read billInputStream afterwards, and close failures are ignored.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }

            }

            if (null != billInputStream) {
                try {
                    billInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
