/*
 * Sends a file to the sale-list service configured under rim_recog_check.salelistposturl and turns
 * its JSON answer into a RecognitionResult whose data lists the sale-list pages found. An answer
 * stored by getRecognitionResultFromDb under the key "salelist", the file hash and the page is
 * used first, and the remote call is made only when there is none. A missing url, a failed call or
 * an empty answer gives an empty result with null errcode and data.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Sale-list recognition: the file goes to the service at rim_recog_check.salelistposturl, which
 * answers {errcode, description, data: [{invoiceCode, invoiceNo, pageNum}]} for the sale-list
 * pages it found.
 */
public class SaleListRecognitionService implements RecognitionService {

    private static final Log logger = LogFactory.getLog(SaleListRecognitionService.class);

    private static final int connectionTimeout = 3000;
    private static final int readTimeout = 60000;

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        String serviceType = getServiceType(recognitionParam);
        String result = getRecognitionResultFromDb(recognitionParam, serviceType);
        if (StringUtils.isEmpty(result)) {
            // A config map given with the param is used as it is; only when it is null is
            // rim_recog_check read.
            Map<String, String> configMap = recognitionParam.getRecogConfigMap() != null
                    ? recognitionParam.getRecogConfigMap() : ImcConfigUtil.getValue("rim_recog_check");
            String url = configMap.get("salelistposturl");
            if (StringUtils.isEmpty(url)) {
                return recognitionResult;
            }
            Map<String, Object> extMap = recognitionParam.getExtMap();
            Map<String, Object> bodyMap = Maps.newHashMap();
            bodyMap.put("eid", extMap == null ? null : extMap.get("eid") + "");
            bodyMap.put("taxNo", extMap == null ? null : extMap.get("taxNo") + "");
            // Timing starts just before the request, so the cost_time stored with the answer
            // covers only the remote call.
            long start = System.currentTimeMillis();
            try {
                result = HttpUtil.postFormData(url, null, Maps.newHashMap(), recognitionParam.getFileByteArrayInputStream(),
                        recognitionParam.getFileName(), bodyMap, connectionTimeout, readTimeout);
            } catch (Exception e) {
                logger.info("销货清单识别失败：{}", e.getMessage());
                return recognitionResult;
            }
            if (StringUtils.isEmpty(result)) {
                return recognitionResult;
            }
            JSONObject answer = JSONObject.parseObject(result);
            // Only a successful answer is cached. A failure answer is still parsed below, so its
            // errcode and description reach the caller, and the next call for this file tries the
            // service again.
            if ("0000".equals(answer.getString("errcode"))) {
                saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
            }
        }
        // Parsed here again because result may have come from the database rather than from the
        // call above.
        JSONObject answer = JSONObject.parseObject(result);
        recognitionResult.setErrcode(answer.getString("errcode"));
        recognitionResult.setDescription(answer.getString("description"));
        // Each element becomes one JSON object in the result list, e.g. {invoiceCode, invoiceNo,
        // pageNum}. A missing data array gives an empty list, not null.
        JSONArray data = answer.getJSONArray("data");
        List<JSONObject> saleLists = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                saleLists.add(data.getJSONObject(i));
            }
        }
        recognitionResult.setData(saleLists);
        return recognitionResult;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // A constant key, so stored sale-list answers are shared by every param with the same file
        // hash and page, whatever its other settings.
        return "salelist";
    }
}
