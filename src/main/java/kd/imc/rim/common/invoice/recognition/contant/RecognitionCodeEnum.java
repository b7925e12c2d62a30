/*
 * Lists the result codes of the invoice recognition service. Each constant pairs a code string
 * with a message held in a MultiLangEnumBridge, and the message is resolved only when
 * getDescription is called.
 */
package kd.imc.rim.common.invoice.recognition.contant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum RecognitionCodeEnum {

    /**
     * Each constant passes default Chinese text, a resource key and the resource project name, the
     * same argument order that ResManager.loadKDString takes elsewhere in this module.
     */
    SUCCESS("0000",new MultiLangEnumBridge("成功","RecognitionCodeEnum_0","imc-rim-common")),
    SERVER_ERROR1("0303",new MultiLangEnumBridge("服务器内部错误","RecognitionCodeEnum_1","imc-rim-common")),
    AUTHOR_ERROR("0304",new MultiLangEnumBridge("授权错误","RecognitionCodeEnum_2","imc-rim-common")),
    PARAMS_ERROR("1214",new MultiLangEnumBridge("无效参数","RecognitionCodeEnum_3","imc-rim-common")),
    INVOICE_TYPE_ERROR1("0305",new MultiLangEnumBridge("暂不支持该发票类型，请核对后重试。","RecognitionCodeEnum_4","imc-rim-common")),
    INVOICE_TYPE_ERROR2("0306",new MultiLangEnumBridge("无权限识别此类型发票。","RecognitionCodeEnum_5","imc-rim-common")),
    APP_KEY_ERROR("0307",new MultiLangEnumBridge("无效App Key","RecognitionCodeEnum_6","imc-rim-common")),
    FILE_TYPE_ERROR("0308",new MultiLangEnumBridge("文件格式","RecognitionCodeEnum_7","imc-rim-common")),
    SERVER_ERROR2("0310",new MultiLangEnumBridge("调用识别服务错误，请联系管理员。","RecognitionCodeEnum_8","imc-rim-common")),
    SERVER_ERROR3("0306",new MultiLangEnumBridge("抱歉，调用识别服务错误。","RecognitionCodeEnum_9","imc-rim-common"));


    RecognitionCodeEnum(String errcode, MultiLangEnumBridge bridge) {
        this.errcode = errcode;
        this.bridge = bridge;
    }

    private String errcode;

    private  MultiLangEnumBridge bridge;

    /**
     * Returns the code string exactly as declared, for example "1214" for PARAMS_ERROR.
     */
    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        // Goes through the bridge on every call instead of storing the text in a field.
        return this.bridge.loadKDString();
    }
}
