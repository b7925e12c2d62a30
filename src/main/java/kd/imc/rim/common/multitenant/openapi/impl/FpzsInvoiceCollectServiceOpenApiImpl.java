/*
 * Exposes FpzsInvoiceCollectService through the open-API entry point. doBusiness maps each of nine
 * method names to a handler and returns a localized failure for any other name. Every handler
 * follows the same path: reject a parameter that is not a Map with the parameter-error result,
 * cast the entries it needs, call a new service instance, and return the service's value as the
 * data of a success result. No state is kept between calls.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.FpzsInvoiceCollectService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class FpzsInvoiceCollectServiceOpenApiImpl extends FpzsOpenApiService {

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {

        String method = request.getReqMethod();
        // Names are matched exactly and case-sensitively; a null name makes the switch throw
        // NullPointerException.
        switch (method) {
            case "queryInvoiceDynamicObjectBySerialNo":
                return queryInvoiceDynamicObjectBySerialNo(request);
            case "exsitAttachExpenseRelation":
                return exsitAttachExpenseRelation(request);
            case "loadMainInvoice":
                return loadMainInvoice(request);
            case "queryMainInvoice":
                return queryMainInvoice(request);
            case "queryAirInvoice":
                return queryAirInvoice(request);
            case "queryAirEleInvoice":
                return queryAirEleInvoice(request);
            case "insertModifyHisInfo":
                return insertModifyHisInfo(request);
            case "createImage":
                return createImage(request);
            case "getFileBySerial":
                return getFileBySerial(request);
        }
        // Reached for any unlisted name; the name is put into the localized message through its %s
        // placeholder.
        return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s。", "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
    }

    /**
     * 通过流水号查询发票
     */
    public ApiResult queryInvoiceDynamicObjectBySerialNo(FpzsServiceOpenApiRequest request) {

        Object obj = request.getReqParam();
        // instanceof is false for null, so a missing parameter also gets the parameter-error
        // result.
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        // A missing serialNo passes null to the service; a non-string value throws
        // ClassCastException rather than returning the parameter-error result.
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The nested map returned by the service becomes the result data unchanged.
        Map<String, Map<String, Object>> result = service.queryInvoiceDynamicObjectBySerialNo(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult exsitAttachExpenseRelation(FpzsServiceOpenApiRequest request) {
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The Boolean is wrapped as-is, so a null from the service becomes null data rather than
        // false.
        Boolean result = service.exsitAttachExpenseRelation(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult loadMainInvoice(FpzsServiceOpenApiRequest request) {
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The main invoice map found for the serial number is returned as the data without any
        // check for null or empty content.
        Map<String, Object> result = service.loadMainInvoice(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult queryMainInvoice(FpzsServiceOpenApiRequest request) {

        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        // invoiceType must already be a Long object; an Integer or String under that key throws
        // ClassCastException.
        Long invoiceType = (Long) reqParams.get("invoiceType");
        String invoiceCode = (String) reqParams.get("invoiceCode");
        String invoiceNo = (String) reqParams.get("invoiceNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // Unlike the serial-number handlers, this lookup uses invoice type, code and number
        // together.
        Map<String, Object> result = service.queryMainInvoice(invoiceType, invoiceCode, invoiceNo);
        return ApiResult.success(result);
    }

    public ApiResult queryAirInvoice(FpzsServiceOpenApiRequest request) {
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // Same shape as loadMainInvoice, but the serial number goes to queryAirInvoice.
        Map<String, Object> result = service.queryAirInvoice(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult queryAirEleInvoice(FpzsServiceOpenApiRequest request) {
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        Map<String, Object> result = service.queryAirEleInvoice(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult insertModifyHisInfo(FpzsServiceOpenApiRequest request) {
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        // Both snapshots must be JSONObject instances, not just any Map, or the cast throws
        // ClassCastException; finalSerialNo is passed alongside them.
        JSONObject beforeInvoiceInfo = (JSONObject) reqParams.get("beforeInvoiceInfo");
        JSONObject afterInvoiceInfo = (JSONObject) reqParams.get("afterInvoiceInfo");
        String finalSerialNo = (String) reqParams.get("finalSerialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        service.insertModifyHisInfo(beforeInvoiceInfo, afterInvoiceInfo, finalSerialNo);
        // No value from the service call is returned, so this success with null data only signals
        // that the call came back without an exception.
        return ApiResult.success(null);
    }

    public ApiResult createImage(FpzsServiceOpenApiRequest request) {
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        // The invoice arrives as one string and is handed to createImage unparsed.
        String invoice = (String) reqParams.get("invoice");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        JSONObject result = service.createImage(invoice);
        return ApiResult.success(result);
    }

    public ApiResult getFileBySerial(FpzsServiceOpenApiRequest request) {
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The service's JSON object for the serial number is returned unchanged as the data.
        JSONObject result = service.getFileBySerial(serialNo);
        return ApiResult.success(result);
    }

}
