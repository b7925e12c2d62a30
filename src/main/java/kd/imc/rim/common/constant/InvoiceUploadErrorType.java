/*
 * Holds the Excel invoice upload's single error type, a code plus a text read through
 * MultiLangEnumBridge, and builds the failure reply from it.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * Excel 发票上传的错误类型
 */
public enum InvoiceUploadErrorType {

    /**
     * The only constant, so getFailResult always reports code 0001.
     */
    FILE_TYPE_ERROR("0001", new MultiLangEnumBridge("文件为空或不是Excel文件，请上传xls或xlsx格式的文件。",
            "InvoiceUploadErrorType_0", "imc-rim-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    InvoiceUploadErrorType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * The same shape as the upload's own failure result: errcode, description and an empty data
     * list.
     */
    public static JSONObject getFailResult() {
        JSONObject result = new JSONObject();
        result.put("errcode", FILE_TYPE_ERROR.code);
        // The description is read through the bridge on each call rather than stored as a plain
        // string.
        result.put("description", FILE_TYPE_ERROR.bridge.loadKDString());
        result.put("data", new JSONArray());
        return result;
    }
}
