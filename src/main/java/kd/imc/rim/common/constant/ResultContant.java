package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * Builds the result objects the services return: errcode, description and, when there is one, data.
 * errcode "0000" (ErrorType.SUCCESS) means success.
 */
public class ResultContant {

    private static final String ERRCODE = "errcode";
    private static final String DESCRIPTION = "description";
    private static final String DATA = "data";

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put(ERRCODE, errcode);
        result.put(DESCRIPTION, description);
        return result;
    }

    public static JSONObject createJSONObject(String errcode, String description, JSONObject data) {
        JSONObject result = createJSONObject(errcode, description);
        result.put(DATA, data);
        return result;
    }

    public static JSONObject createJSONObject(ErrorType errorType) {
        return createJSONObject(errorType.getCode(), errorType.getName());
    }

    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(ErrorType.SUCCESS.getCode(),
                ResManager.loadKDString("请求成功", "ResultContant_0", "imc-rim-common"));
    }

    /**
     * Success with data: a JSONObject, a JSONArray or a number.
     */
    public static JSONObject createSuccessJSONObject(Object data) {
        JSONObject result = createSuccessJSONObject();
        result.put(DATA, data);
        return result;
    }

    /**
     * False for null and for any errcode other than "0000".
     */
    public static boolean isSuccess(JSONObject result) {
        return result != null && ErrorType.SUCCESS.getCode().equals(result.getString(ERRCODE));
    }
}
