package kd.imc.rim.common.multitenant.openapi;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;

/**
 * An open-API service of the invoice assistant. The platform calls {@link #doCustomService(Map)}
 * with the request body {reqMethod, reqParam, reqOrgId}; the service answers in
 * {@link #doBusiness(FpzsServiceOpenApiRequest)}.
 */
public abstract class FpzsOpenApiService {

    /**
     * The platform's entry: builds the request from the body (reqOrgId defaults to the org of the
     * request context) and hands it to doBusiness.
     */
    public ApiResult doCustomService(Map<String, Object> params) {
        Object method = params == null ? null : params.get("reqMethod");
        Object param = params == null ? null : params.get("reqParam");
        Object orgId = params == null ? null : params.get("reqOrgId");
        Long reqOrgId = orgId == null || orgId.toString().trim().isEmpty() ? Long.valueOf(RequestContext.get().getOrgId())
                : Long.valueOf(orgId.toString().trim());
        return doBusiness(new FpzsServiceOpenApiRequest(method == null ? null : method.toString(), param, reqOrgId));
    }

    public abstract ApiResult doBusiness(FpzsServiceOpenApiRequest request);

    /** The parameter as a JSON object: a map is copied, text is parsed; empty for null. */
    @SuppressWarnings("unchecked")
    protected JSONObject getJSONObject(Object param) {
        if (param == null) {
            return new JSONObject();
        }
        if (param instanceof JSONObject) {
            return (JSONObject) param;
        }
        if (param instanceof Map) {
            return new JSONObject((Map<String, Object>) param);
        }
        if (param instanceof String) {
            return JSON.parseObject((String) param);
        }
        return (JSONObject) JSON.toJSON(param);
    }

    /** The parameter as a JSON array: a list is copied, text is parsed; empty for null. */
    @SuppressWarnings("unchecked")
    protected JSONArray getJSONArray(Object param) {
        if (param == null) {
            return new JSONArray();
        }
        if (param instanceof JSONArray) {
            return (JSONArray) param;
        }
        if (param instanceof List) {
            return new JSONArray((List<Object>) param);
        }
        if (param instanceof String) {
            return JSON.parseArray((String) param);
        }
        return (JSONArray) JSON.toJSON(param);
    }

    /** Puts the org of the request context under key when the caller sent none. */
    protected void setOrgId(JSONObject json, String key) {
        Object orgId = json.get(key);
        if (orgId == null || orgId.toString().trim().isEmpty() || "0".equals(orgId.toString().trim())) {
            json.put(key, RequestContext.get().getOrgId());
        }
    }
}
