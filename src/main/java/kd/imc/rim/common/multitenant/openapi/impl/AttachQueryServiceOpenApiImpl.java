/*
 * Adapts an open-API request to the attachment query service. doBusiness routes by the request's
 * method name, and the single supported name unpacks a serial number from a map parameter and
 * wraps the returned JSON array in a success result. Any other name yields a localized failure
 * naming the method.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class AttachQueryServiceOpenApiImpl extends FpzsOpenApiService {

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {

        String method = request.getReqMethod();
        // The method name must be non-null, since switching on a null String throws
        // NullPointerException.
        switch (method) {
            case "getAttachsMapByInvoiceSerialNo":
                return getAttachsMapByInvoiceSerialNo(request); 
        }
        return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s。", "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
    }
    
    public ApiResult getAttachsMapByInvoiceSerialNo(FpzsServiceOpenApiRequest request) {

        Object obj = request.getReqParam();
        // instanceof is false for null, so a missing parameter gets the parameter-error result
        // like any non-map value.
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        // A missing serialNo key passes null on to the service; a non-string value throws
        // ClassCastException instead of returning the parameter-error result.
        String serialNo = (String) reqParams.get("serialNo");
        AttachQueryService service = new AttachQueryService();
        JSONArray result = service.getAttachsMapByInvoiceSerialNo(serialNo);
        return ApiResult.success(result);
    }
}
