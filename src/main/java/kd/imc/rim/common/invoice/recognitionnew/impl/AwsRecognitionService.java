/*
 * Recognizes an invoice file through a remote recognition service. Recognition type "2" uses an
 * overseas endpoint, which may be a privately configured URL; every other case uses the
 * "pure_recognition" endpoint. recognitionInvoice tries getResultFromDb first and only calls
 * getResultFromAws when no usable stored response exists. Both paths get the invoice array from
 * getRecoginitionData, which reads either the overseas shape, merged by OverseaHelper, or the
 * domestic data.recoginitionData shape. Each entry is then normalized by setResultValue and the
 * array is converted through ConvertFieldUtil. The service type, "aws" plus the recognition type,
 * keys stored and saved responses.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.recognitionnew.OverseaHelper;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FilenameUtils;

public class AwsRecognitionService implements RecognitionService {

    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);

    private static final int connectionTimeout = 3000;//单位：毫秒 连接超时
    private static final int readTimeout = 60000; //单位：毫秒 等待响应超时

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        // Null means nothing is stored or the stored text yielded no invoice array.
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);
        if (recognitionResult == null) {
            recognitionResult = getResultFromAws(recognitionParam);
        }
        return recognitionResult;
    }

    private RecognitionResult getResultFromAws(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        Map<String, Object> extMap = recognitionParam.getExtMap();
        Map<String, Object> bodyMap = Maps.newHashMap();
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");
        bodyMap.put("recogType", recognitionParam.getRecogType());

        try {
            String serviceType = getServiceType(recognitionParam);
            Map<String, String> headers = Maps.newHashMap();
            String token;
            String url = "";
            boolean overseaFlag = false;
            // Two settings come from the "rim_recog_check" configuration group. A non-empty
            // private_ai_url sends overseas requests to that URL with no token, and
            // oversea_cutimage "1" turns image cutting off and asks for "all" analysis.
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String privateAiUrl = configMap.get("private_ai_url");
            String overseaCutImage = configMap.get("oversea_cutimage");
            boolean isPrivateAi = StringUtils.isNotEmpty(privateAiUrl);
            // Only overseas recognition adds the client-platform header and templateId, and it
            // sets overseaFlag so the reply is parsed in the overseas shape.
            if ("2".equals(recognitionParam.getRecogType())) {
                if ("1".equals(overseaCutImage)) {
                    bodyMap.put("cutImage", false);
                    bodyMap.put("analysis", "all");
                } else {
                    bodyMap.put("cutImage", true);
                }
                headers.put("client-platform", "common");
                overseaFlag = true;
                bodyMap.put("templateId", "1");
                if (isPrivateAi) {
                    logger.info("使用海外发票私有化AI识别...");
                    url = privateAiUrl;
                } else {
                    token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                    url = AwsFpyService.newInstance().getUrl("msg_oversea_invoice_recognition", token);
                }
            }
            // This is reached when the type is not "2" or the overseas URL came back empty. It
            // resets overseaFlag so the reply is parsed in the domestic shape; any overseas fields
            // already put in bodyMap are still sent.
            if (StringUtils.isEmpty(url)) {
                overseaFlag = false;
                token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                url = AwsFpyService.newInstance().getUrl("pure_recognition", token);
            }
            // With no URL at all, data is a one-element list holding null rather than an
            // exception.
            if (StringUtils.isEmpty(url)) {
                recognitionResult.setData(new ArrayList<>(Collections.singletonList(null)));
                return recognitionResult;
            }
            long start = System.currentTimeMillis();
            ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
            String valueFileName = recognitionParam.getFileName();

            // With retryTimes at 1 the loop body runs once. reTry stays false because times <
            // retryTimes is false on the first pass.
            int retryTimes = 1;
            for (int times = 1; times <= retryTimes; times++) {
                // png文件按jpg文件名上传
                String type = FilenameUtils.getExtension(valueFileName);
                // The extension check ignores case, and replace swaps every occurrence of the
                // dotted extension in the name. For example, "scan.png" is uploaded as "scan.jpg".
                if ("png".equalsIgnoreCase(type)) {
                    valueFileName = valueFileName.replace("." + type, ".jpg");
                }
                logger.info("aws识别fileName:{},bodyMap:{}", valueFileName, bodyMap);
                String result = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(),
                        headers, valueInputStream, valueFileName, bodyMap, connectionTimeout, readTimeout);

                logger.info("aws识别接口返回结果{}：{}", times, result);
                //保存结果
                boolean reTry = false;
                if (StringUtils.isNotEmpty(result)) {
                    JSONArray recognitionArray = getRecoginitionData(recognitionResult, result, overseaFlag);
                    // A null array means the reply could not be parsed or had no data. The errcode
                    // and description already copied are returned, and nothing is saved.
                    if (recognitionArray == null) {
                        return recognitionResult;
                    }
                    boolean saveFlag = true;
                    for (int i = 0; i < recognitionArray.size(); i++) {
                        JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
                        // An entry flagged defaultOther "1" blocks saving, so the next call asks
                        // the service again. The entry is still normalized and returned.
                        if ("1".equals(invoiceInfo.getString("defaultOther"))) {
                            saveFlag = false;
                            reTry = times < retryTimes;
                            if (reTry) {
                                // This exception leaves the loop through the catch below, which
                                // rethrows it with the same code and message.
                                throw new MsgException("0002", ResManager.loadKDString("aws识别异常", "AwsRecognitionService_0", "imc-rim-common", new Object[0]));
                            }
                        }
                        // Entries are changed in place after parsing, while saveRecognition stores
                        // the raw reply text. That is why the stored path runs setResultValue
                        // again.
                        setResultValue(invoiceInfo);
                    }
                    if (!reTry) {
                        if (saveFlag) {
                            saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
                        }
                        recognitionResult.setData(convertRecognition(recognitionArray));
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Every failure is logged and rethrown as MsgException. A MsgException keeps its code
            // and message, and anything else becomes code "0001".
            logger.error("AwsRecognitionService exception:", e);
            if (e instanceof MsgException) {
                throw new MsgException(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
            }
            throw new MsgException("0001", ResManager.loadKDString("aws识别异常", "AwsRecognitionService_0", "imc-rim-common", new Object[0]));
        }

        return recognitionResult;
    }

    private RecognitionResult getResultFromDb(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        String serviceType = getServiceType(recognitionParam);
        String resultStr = getRecognitionResultFromDb(recognitionParam, serviceType);
        if (StringUtils.isEmpty(resultStr)) {
            return null;
        }
        boolean overseaFlag = false;
        // The stored text carries no flag, so its shape is inferred from content. Text without
        // "recoginitionData" is parsed as overseas data, the same as when overseaFlag was true at
        // save time.
        if (!resultStr.contains("recoginitionData")) {
            overseaFlag = true;
        }
        JSONArray recognitionArray = getRecoginitionData(recognitionResult, resultStr, overseaFlag);
        // Returning null sends recognitionInvoice to the remote service, so unreadable stored text
        // is replaced by a fresh request.
        if (recognitionArray == null) {
            return null;
        }
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            setResultValue(invoiceInfo);
        }
        recognitionResult.setData(convertRecognition(recognitionArray));
        return recognitionResult;
    }

    /**
     * Sets errcode and description whenever the text is non-empty, but never checks errcode.
     * Overseas data is merged by OverseaHelper, and domestic data is read from
     * data.recoginitionData. Exceptions raised after the initial parse return null, while a parse
     * failure of the text itself propagates to the caller.
     */
    private JSONArray getRecoginitionData(RecognitionResult recognitionResult, String resultStr, boolean overseaFlag) {
        if (StringUtils.isNotEmpty(resultStr)) {
            JSONObject recognitionJson = JSONObject.parseObject(resultStr);
            recognitionResult.setErrcode(recognitionJson.getString("errcode"));
            recognitionResult.setDescription(recognitionJson.getString("description"));
            try {
                if (overseaFlag) {
                    JSONArray data = recognitionJson.getJSONArray("data");
                    OverseaHelper helper = new OverseaHelper();
                    return helper.mergeData(data);
                }

                JSONObject data = recognitionJson.getJSONObject("data");
                if (data == null) {
                    return null;
                }
                return data.getJSONArray("recoginitionData");
            } catch (Exception e) {
                logger.info("getRecoginitionData exception:", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Flattens one overseas record into a single invoice object. A header value that is an object
     * has its fields copied up, and other header values are kept under their own key. Detail line
     * items go under "items", and at most the first five tax summary rows become numbered fields;
     * for example, seven rows give taxType1 to taxType5, and rows six and seven are dropped.
     */
    private JSONObject mergeData(JSONObject overseaInfo) {

        JSONObject header = overseaInfo.getJSONObject("header");
        JSONObject detail;
        JSONObject invoiceInfo = new JSONObject();
        if (header != null && !header.isEmpty()) {
            for (String key : header.keySet()) {
                Object keyInfo = header.get(key);
                if (keyInfo instanceof JSONObject) {
                    invoiceInfo.putAll((JSONObject) keyInfo);
                } else {
                    invoiceInfo.put(key, keyInfo);
                }
            }
        }
        detail = overseaInfo.getJSONObject("detail");
        if (detail != null && !detail.isEmpty()) {
            JSONArray goodsInfo = detail.getJSONArray("detailOfGoodsOrServices");
            invoiceInfo.put("items", goodsInfo);

            JSONArray taxSummaryInfo = detail.getJSONArray("detailOfTaxSummary");
            if (taxSummaryInfo != null && taxSummaryInfo.size() > 0) {
                int index = Math.min(taxSummaryInfo.size(), 5);
                for (int i = 0; i < index; i++) {
                    invoiceInfo.put("taxType" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxCategory"));
                    invoiceInfo.put("taxRate" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxRate"));
                    invoiceInfo.put("invoiceAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("netTaxableAmount"));
                    invoiceInfo.put("taxAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("tax"));
                }
            }

        }

        JSONArray regionArr = overseaInfo.getJSONArray("regionArr");
        if (regionArr != null && !regionArr.isEmpty()) {
            invoiceInfo.put("region", regionArr.toString());
        }

        // Checked with ObjectUtils.isEmpty, so an empty orientation value is not copied.
        if (!ObjectUtils.isEmpty(overseaInfo.get("orientation"))) {
            invoiceInfo.put("orientation", overseaInfo.get("orientation"));
        }
        // 取识别后第一页数据
        JSONArray page = invoiceInfo.getJSONArray("page");
        if (page != null && page.size() > 0) {
            invoiceInfo.put("page", page.get(0));
        }
        return invoiceInfo;
    }

    /**
     * Blanks the three URL fields, then replaces the service's invoiceType text with the code that
     * InputInvoiceTypeEnum maps it to. For air tickets, seatGrade and flightNum from the first
     * item are copied to the top level, together with a seat name from AirConvertService.
     */
    private void setResultValue(JSONObject invoiceInfo) {
        invoiceInfo.put("snapshotUrl", "");
        invoiceInfo.put("kdcloudUrl", "");
        invoiceInfo.put("downloadUrl", "");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
        invoiceInfo.put("invoiceType", invoiceType);
        // 电子机票补充舱位等级及航班号
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            JSONArray items = invoiceInfo.getJSONArray("items");
            if (items != null && items.size() > 0) {
                JSONObject firstOne = items.getJSONObject(0);
                // 航空旅客运输电子客票
                invoiceInfo.put("seatGrade", firstOne.getString("seatGrade"));
                invoiceInfo.put("flightNum", firstOne.getString("flightNum"));
                invoiceInfo.put("seatGradeName", AirConvertService.convertSeatName(firstOne.getString("seatGrade")));
            }
        }
    }

    /**
     * Wraps ConvertFieldUtil, which fills the list from the array using "items" as the line-item
     * key.
     */
    private List<Object> convertRecognition(JSONArray recognitionArray) {
        List<Object> entityList = Lists.newArrayList();
        ConvertFieldUtil.convertRecognitionEntity(entityList, recognitionArray, "items");
        return entityList;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // For example, recognition type "2" gives "aws2" and type "1" gives "aws1", so overseas
        // and domestic responses are stored and looked up separately.
        return "aws" + recognitionParam.getRecogType();
    }

}
