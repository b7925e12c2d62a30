/*
 * Routes invoice-collection open-API calls to FpzsLocalService. doBusiness selects a handler by
 * method name: save, billCreate, queryFile, recognitionCheck, push-data reading, event-code
 * creation and batch calls have their own methods. A long list of other names goes through common,
 * which converts the parameter to a JSONObject or JSONArray and finds the same-named
 * FpzsLocalService method by reflection. Service replies are maps with errcode, description and
 * data keys, which createApiResult copies into the ApiResult, and reflection errors become error
 * code 0023.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.utils.CacheHelper;

public class FpzsServiceOpenApiImpl extends FpzsOpenApiService {

    private static final Log LOGGER = LogFactory.getLog(FpzsServiceOpenApiImpl.class);

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {

        String method = request.getReqMethod();
        try {
            if ("save".equals(method)) {
                return save(request);
            } else if ("billCreate".equals(method)) {
                return billCreate(request);
            } else if ("queryFile".equals(method)) {
                return queryFile(request);
            } else if ("delete".equals(method) || "deleteAttach".equals(method) || "queryVerify".equals(method) || "check".equals(method)|| "checkNew".equals(method)
                || "saveVoucher".equals(method) || "queryInvoiceAndFile".equals(method) || "queryInvoice".equals(method) || "queryAttach".equals(method) || "queryCover".equals(method)
                || "deleteVoucher".equals(method) || "saveVoucherCover".equals(method) || "editInvoice".equals(method) || "billUpdate".equals(method) || "statusUpdate".equals(method)) {
                // The string Map selects the overload whose first parameter type name contains
                // Map; see common.
                return common(request, method, "Map");
            } else if ("signInvoice".equals(method) || "unSignInvoice".equals(method) || "deleteInvoice".equals(method)) {
                // These methods take a list, so the parameter is converted to a JSONArray.
                return common(request, method, "List");
            } else if ("recognitionCheck".equals(method)) {
                return recognitionCheck(request);
            }else if (("getFpzsPushData").equals(method)){
                return getFpzsPushData(request);
            }else if (("eventCode").equals(method)){
                return eventCode(request);
            }else if (("saveBatch").equals(method)||("deleteBatch").equals(method)){
                return batch(request);
            }
        }
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // InvocationTargetException wraps any exception thrown inside the invoked service
            // method, so failures inside a reflectively called service method also end here with
            // the same 0023 code as an unknown method.
            LOGGER.error("FpzsServiceOpenApiImpl " + method + " failed", e);
            ApiResult apiResult = new ApiResult();
            apiResult.setErrorCode("0023");
            apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common", new Object[] {}));
            apiResult.setSuccess(false);
            return apiResult;
        }

        // Names matched by none of the branches reach this line and get null instead of an
        // ApiResult.
        return null;
    }

    @SuppressWarnings("rawtypes")
    private ApiResult common(FpzsServiceOpenApiRequest request, String method, String methodType)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {

        Object param = null;
        // methodType decides both the parameter conversion and which overload matches: Map gives a
        // JSONObject, anything else a JSONArray.
        if ("Map".equals(methodType)) {
            param = getJSONObject(request.getReqParam());
        } else {
            param = getJSONArray(request.getReqParam());
        }

        Class<FpzsLocalService> clazz = FpzsLocalService.class;
        Method[] methods = clazz.getMethods();
        Method classMethod = null;
        // The scan takes the first public method, inherited ones included, with the requested name
        // whose first parameter's type name contains methodType after position 0. For example
        // java.util.Map<java.lang.String, java.lang.Object> gives indexOf("Map") = 10, so it
        // matches, while a parameter declared as com.alibaba.fastjson.JSONObject contains no Map
        // and is skipped.
        for (Method meth : methods) {
            if (meth.getName().equals(method)) {
                int size = meth.getParameters().length;
                // Every same-named method must declare at least one parameter, since element 0 is
                // read without a length check.
                AnnotatedType type = meth.getParameters()[0].getAnnotatedType();
                if (type.getType().getTypeName().indexOf(methodType) > 0) {
                    classMethod = meth;
                    break;
                }
            }
        }

        // No overload matched, so the same 0023 failure as in doBusiness is returned directly.
        if (classMethod == null) {

            ApiResult apiResult = new ApiResult();
            apiResult.setErrorCode("0023");
            apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common", new Object[] {}));
            apiResult.setSuccess(false);
            return apiResult;
        }

        // A new FpzsLocalService is created for each call, and its return value must be a Map
        // because createApiResult reads keys from it.
        Map<String, Object> result = (Map) classMethod.invoke(new FpzsLocalService(), new Object[] {param});

        return createApiResult(result);
    }

    private ApiResult queryFile(FpzsServiceOpenApiRequest request) {

        // The parameter is read as a JSON array and each element is turned into a string with
        // getString before the file query.
        JSONArray param = getJSONArray(request.getReqParam());

        List<String> paramList = new ArrayList<>(param.size());
        for (int i = 0; i < param.size(); i++) {
            paramList.add(param.getString(i));
        }
        FpzsLocalService localService = new FpzsLocalService();
        List<Map<String, String>> list = localService.queryFile(paramList);

        // Only the code 0000 and the data list are set; message and success flag stay as the new
        // ApiResult leaves them.
        ApiResult apiResult = new ApiResult();
        apiResult.setErrorCode("0000");
        apiResult.setData(list);

        return apiResult;
    }

    private ApiResult save(FpzsServiceOpenApiRequest request) {

        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        // 发票自识别接口统一调用默认orgId
        setOrgId(jsonObject, "orgId");
        Map<String, Object> result = localService.save(jsonObject);

        return createApiResult(result);
    }

    private ApiResult billCreate(FpzsServiceOpenApiRequest request) {

        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        // 发票自识别接口统一调用默认orgId
        setOrgId(jsonObject, "orgId");
        Map<String, Object> result = localService.billCreate(jsonObject);
        return createApiResult(result);
    }

    private ApiResult billUpdate(FpzsServiceOpenApiRequest request) {

        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());

        Map<String, Object> result = localService.billUpdate(jsonObject);
        return createApiResult(result);
    }

    private ApiResult statusUpdate(FpzsServiceOpenApiRequest request) {

        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());

        Map<String, Object> result = localService.statusUpdate(jsonObject);
        return createApiResult(result);
    }

    private ApiResult recognitionCheck(FpzsServiceOpenApiRequest request) {

        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        // orgId is overwritten with the requesting organisation's id, unlike save and billCreate,
        // which go through setOrgId.
        jsonObject.put("orgId", request.getReqOrgId());
        Map<String, Object> result = localService.recognitionCheck(jsonObject);
        return createApiResult(result);
    }

    /**
     * The result map must be non-null; errcode and description are cast to String, so a non-string
     * value there throws ClassCastException. The success flag is not set here.
     */
    private ApiResult createApiResult(Map<String, Object> result) {

        ApiResult apiResult = new ApiResult();
        apiResult.setErrorCode((String)result.get("errcode"));
        apiResult.setMessage((String)result.get("description"));
        apiResult.setData(result.get("data"));
        return apiResult;
    }

    private ApiResult getFpzsPushData(FpzsServiceOpenApiRequest request) {
        // The key is rim_push: followed by the parameter's toString, so a null parameter throws
        // NullPointerException.
        String cacheKey = "rim_push:" + request.getReqParam().toString();
        String dataJson = CacheHelper.get(cacheKey);
        // The entry is removed once read, so each cached payload is handed out at most once; a
        // missing entry is still returned as a success carrying that null or empty value.
        if(StringUtils.isNotEmpty(dataJson)) {
            CacheHelper.remove(cacheKey);
        }
        return ApiResult.success(dataJson);
    }

    private ApiResult eventCode(FpzsServiceOpenApiRequest request) {
        String eventCode = FpzsMainService.createEventCode(getJSONObject(request.getReqParam()));
        return ApiResult.success(eventCode);
    }

    /**
     * 批量操作
     */
    private ApiResult batch(FpzsServiceOpenApiRequest request) {

        FpzsLocalService localService = new FpzsLocalService();
        Map<String, Object> result = null;
        // The array is turned into a list of maps before the name check, then the request method
        // is tested again to pick saveBatch or deleteBatch.
        List<Map<String,Object>> paramList = getListMap(getJSONArray(request.getReqParam()));
        if("saveBatch".equals(request.getReqMethod())){
            result = localService.saveBatch(paramList);
            return createApiResult(result);
        }

        if("deleteBatch".equals(request.getReqMethod())){
            result = localService.deleteBatch(paramList);
            return createApiResult(result);
        }
        return ApiResult.success(null);
    }

    private List<Map<String,Object>> getListMap(JSONArray paramList) {
        List<Map<String,Object>> list = new ArrayList<>(paramList.size());
        for (int i = 0; i < paramList.size(); i++) {
            // Each element is fetched through getJSONObject, and since JSONObject implements Map
            // the cast to Map holds.
            list.add((Map<String, Object>) paramList.getJSONObject(i));
        }
        return list;
    }

}
