/*
 * Adapts open-API requests to ExpenseRelationService. doBusiness picks one of two handlers by
 * method name and otherwise returns a localized failure naming the method. Each handler requires a
 * map parameter, casts the entries it needs, calls a new service instance and wraps whatever that
 * returns in a success result.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class ExpenseRelationServiceOpenApiImpl extends FpzsOpenApiService  {

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {

        String method = request.getReqMethod();
        // A null method name makes this String switch throw NullPointerException instead of
        // reaching the failure below.
        switch (method) {
            case "queryExpenseMessage":
                return queryExpenseMessage(request);
            case "queryExpenseNumByExpenseId":
                return queryExpenseNumByExpenseId(request); 
        }
        return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s。", "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
    }
    
    public ApiResult queryExpenseMessage(FpzsServiceOpenApiRequest request) {

        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        // Each entry is cast to its expected type: a wrong type throws ClassCastException, while a
        // missing key simply passes null through to the service.
        String expenseId = (String) reqParams.get("expenseId");
        String resurce = (String) reqParams.get("resurce");
        String entityId = (String) reqParams.get("entityId");
        // serialList and attachList must be List instances and param must be a Map, or the cast
        // fails before the service is called.
        List<Object> serialList = (List<Object>) reqParams.get("serialList");
        List<Object> attachList = (List<Object>) reqParams.get("attachList");
        Map<String, Object> param = (Map<String, Object>) reqParams.get("param");
        String pageId = (String) reqParams.get("pageId");
        ExpenseRelationService service = new ExpenseRelationService();
        // attachList is read before param and pageId but passed last, matching the order of the
        // service method's parameters.
        JSONObject result = service.queryExpenseMessage(expenseId, resurce, entityId, serialList, param, pageId, attachList);
        return ApiResult.success(result);
    }
    
    public ApiResult queryExpenseNumByExpenseId(FpzsServiceOpenApiRequest request) {

        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>)obj;
        // Only expenseId is read here; the service's string result is returned as the data even
        // when it is null.
        String expenseId = (String) reqParams.get("expenseId");
        ExpenseRelationService service = new ExpenseRelationService();
        String result = service.queryExpenseNumByExpenseId(expenseId);
        return ApiResult.success(result);
    }
}
