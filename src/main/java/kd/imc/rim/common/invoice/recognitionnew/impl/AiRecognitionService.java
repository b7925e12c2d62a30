/*
 * Recognizes an uploaded document through an AI recognition endpoint, reusing a stored response
 * when there is one. recognitionInvoice calls the remote service through getResultFromAPI only
 * when getResultFromDb finds nothing under the fixed service type "ai". That method gets an access
 * token, posts the file as multipart form data and saves the raw response text. Both paths parse
 * the response with analysisAiResult, which flattens the first document's header groups into one
 * JSON object and keeps it only when its docType is "invoice".
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;

public class AiRecognitionService implements RecognitionService {

    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);

    private static final int connectionTimeout = 3000;//单位：毫秒 连接超时
    private static final int readTimeout = 60000; //单位：毫秒 等待响应超时

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        // A null here means no stored response. A stored response is returned even when it parsed
        // to no data, so the endpoint is not called again.
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);
        if (recognitionResult == null) {
            recognitionResult = getResultFromAPI(recognitionParam);
        }
        return recognitionResult;
    }

    private RecognitionResult getResultFromAPI(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        Map<String, Object> extMap = recognitionParam.getExtMap();
        Map<String, Object> bodyMap = Maps.newHashMap();
        // Concatenating with "" turns a missing key into the text "null" rather than failing.
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");

        try {
            String serviceType = getServiceType(recognitionParam);
            Map<String, String> headers = Maps.newHashMap();
            // orgId must be present and numeric. Otherwise parseLong throws, the catch below
            // swallows it, and the caller receives an empty result.
            String token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
            // With an empty token nothing is posted, and the returned result has no errcode,
            // description or data.
            if (StringUtils.isNotEmpty(token)) {
                bodyMap.put("templateId", "1");
                headers.put("client-platform", "common");

                // The clock starts before the upload, so the duration passed to saveRecognition
                // covers the whole request.
                long start = System.currentTimeMillis();
                ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
                String valueFileName = recognitionParam.getFileName();

                String url = AwsFpyService.newInstance().getUrl("msg_ai_recognition", token);
                String result = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(),
                        headers, valueInputStream, valueFileName, bodyMap, connectionTimeout, readTimeout);

                logger.info("AI识别接口返回结果：{}", result);
                //保存结果
                if (StringUtils.isNotEmpty(result)) {
                    // Only a response that yields an invoice is saved. Error replies and
                    // non-invoice documents are therefore fetched again on the next call.
                    boolean isSuccess = analysisAiResult(recognitionResult, result);
                    if (isSuccess) {
                        saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
                    }
                }
            }

        } catch (Throwable e) {
            // Every failure, including JSON parse errors inside analysisAiResult, is logged and
            // dropped, and the partly filled result is still returned.
            logger.info("AiRecognitionService throwable:{}", e);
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
        // The success flag is ignored here, so a stored non-invoice response still produces a
        // result with errcode and description but no data.
        analysisAiResult(recognitionResult, resultStr);
        return recognitionResult;
    }

    /**
     * Copies errcode and description onto the result in every case, then accepts only errcode
     * "0000" and reads only data[0]. Each value under header is an object whose fields are merged
     * into one flat object, and a field name found in two groups keeps the value from the later
     * group. Example: header {"a":{"docType":"invoice","x":1},"b":{"y":2}} gives
     * {"docType":"invoice","x":1,"y":2}, stored as a one-element data list, and the method returns
     * true.
     */
    private boolean analysisAiResult(RecognitionResult recognitionResult, String resultStr) {
        boolean isSuccess = false;
        JSONObject apiResult = JSONObject.parseObject(resultStr);
        recognitionResult.setErrcode(apiResult.getString("errcode"));
        recognitionResult.setDescription(apiResult.getString("description"));
        if ("0000".equals(apiResult.getString("errcode"))) {
            //json转换并返回
            JSONArray invoiceArray = apiResult.getJSONArray("data");
            if (invoiceArray != null && !invoiceArray.isEmpty()) {
                JSONObject invoice = invoiceArray.getJSONObject(0);
                JSONObject header = invoice.getJSONObject("header");
                JSONObject finalInvoice = new JSONObject();
                for (String key : header.keySet()) {
                    JSONObject subObject = header.getJSONObject(key);
                    for (String subKey : subObject.keySet()) {
                        finalInvoice.put(subKey, subObject.get(subKey));
                    }
                }
                // 非发票没有具体类型，不需要展示
                if ("invoice".equals(finalInvoice.getString("docType"))) {
                    List<JSONObject> recognitionList = new ArrayList<>(1);
                    recognitionList.add(finalInvoice);
                    recognitionResult.setData(recognitionList);
                    isSuccess = true;
                }
            }

        }
        return isSuccess;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // This constant keys both the stored-result lookup and saveRecognition, so both paths read
        // and write the same entries.
        return "ai";
    }


}
