/*
 * Holds the shared result codes as ErrorCode constants, each built from a fixed code string and a
 * message returned by its matching static helper. Interface fields are static and final, so every
 * helper runs exactly once, when the interface is first initialized. Each ErrorCode therefore
 * keeps the message text resolved at that moment, while calling a helper directly resolves it
 * again. Each helper passes a default Chinese text, a resource key and the resource project name
 * to ResManager.loadKDString.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The interface Error code constant.
 *
 * @description: 发票云返回状态码
 */
public interface ErrorCodeConstant {

    /**
     * The constant SUCCESS.
     */
    ErrorCode SUCCESS = new ErrorCode("0000", getMsgSUCCESS());
    /**
     * The constant FAIL.
     */
    ErrorCode FAIL = new ErrorCode("9999", getMsgFAIL());

    /**
     * The constant PARAM_NULL.
     */
    ErrorCode PARAM_NULL = new ErrorCode("0010", getMsgPARAM_NULL());

    /**
     * The constant PARAM_ERROR.
     */
    ErrorCode PARAM_ERROR = new ErrorCode("0011", getMsgPARAM_ERROR());

    /**
     * The constant NO_ACCESS.
     */
    ErrorCode NO_ACCESS = new ErrorCode("0013", getMsgNO_ACCESS());

    /**
     * The constant TAX_NO_NULL.
     */
    ErrorCode TAX_NO_NULL = new ErrorCode("0014", getMsgTAX_NO_NULL());

    /**
     * The constant HTTP_ERROR.
     */
    ErrorCode HTTP_ERROR = new ErrorCode("0015", getMsgHTTP_ERROR());
    /**
     * Shares both code "0015" and message key ErrorCodeConstant_6 with HTTP_ERROR. A caller
     * comparing codes or messages therefore sees the two as one, and only the constant reference
     * tells them apart.
     */
    ErrorCode HTTP_URL_ERROR = new ErrorCode("0015", getMsgHTTP_URL_ERROR());

    /**
     * The constant PARAM_FORMAT_ERROR.
     */
    ErrorCode PARAM_FORMAT_ERROR = new ErrorCode("0019", getMsgPARAM_FORMAT_ERROR());

    /**
     * The constant AWS_COFNIG_ERROR.
     */
    ErrorCode AWS_COFNIG_ERROR = new ErrorCode("0030", getMsgAWS_COFNIG_ERROR());

    /**
     * The constant AWS_AES_ENCRYPT_ERROR.
     */
    ErrorCode AWS_AES_ENCRYPT_ERROR = new ErrorCode("0031", getMsgAWS_AES_ENCRYPT_ERROR());

    /**
     * 0220 获取excel异步处理结果出错
     */
    ErrorCode COLLECT_EXCEL_FAIL = new ErrorCode("0220", getMsgCOLLECT_EXCEL_FAIL());

    /**
     * 0230 查验方式识别配置异常
     */
    ErrorCode CHECK_ERROR_TYPE = new ErrorCode("0230", getMsgCHECK_ERROR_TYPE());

    /**
     * 0300 模板格式有误
     */
    ErrorCode DEDUCT_TEMPLATE_ERROR = new ErrorCode("0300", getMsgDEDUCT_TEMPLATE_ERROR());

    /**
     * 3002 全部重复报销
     */
    ErrorCode EXPENSE_ALL_REPEAT = new ErrorCode("3002", getMsgEXPENSE_ALL_REPEAT());

    /**
     * 3003 部分重复报销
     */
    ErrorCode EXPENSE_PART_REPEAT = new ErrorCode("3003", getMsgEXPENSE_PART_REPEAT());

    /**
     * 3004 “报销单ID”和“流水号集合”不能同时为空
     */
    ErrorCode EXPENSE_ID_NULL = new ErrorCode("3004", getMsgEXPENSE_ID_NULL());

    /**
     * 3005 凭证ID不能为空
     */
    ErrorCode EXPENSE_VOUCH_ID_NULL = new ErrorCode("3005", getMsgEXPENSE_VOUCH_ID_NULL());



    /**
     * Static interface methods are implicitly public. Each helper serves the constant with the
     * same suffix. The keys run from ErrorCodeConstant_0 to ErrorCodeConstant_16 in declaration
     * order, except that the HTTP_URL_ERROR helper reuses key 6, so a new message needs key 17.
     */
    static String getMsgSUCCESS() {
        return ResManager.loadKDString("成功","ErrorCodeConstant_0", "imc-rim-common");
    }

    static String getMsgFAIL() {
        return ResManager.loadKDString("失败","ErrorCodeConstant_1", "imc-rim-common");
    }

    static String getMsgPARAM_NULL() {
        return ResManager.loadKDString("参数为空","ErrorCodeConstant_2", "imc-rim-common");
    }

    static String getMsgPARAM_ERROR() {
        return ResManager.loadKDString("参数错误","ErrorCodeConstant_3", "imc-rim-common");
    }

    static String getMsgNO_ACCESS() {
        return ResManager.loadKDString("当前组织没有发票云收票特性分组许可，请联系管理员","ErrorCodeConstant_4", "imc-rim-common");
    }

    static String getMsgTAX_NO_NULL() {
        return ResManager.loadKDString("当前组织未配置税号，请前往“发票云>基础资料>企业管理”配置。","ErrorCodeConstant_5", "imc-rim-common");
    }

    static String getMsgHTTP_ERROR() {
        return ResManager.loadKDString("http请求失败","ErrorCodeConstant_6", "imc-rim-common");
    }

    /**
     * Loads the same key as getMsgHTTP_ERROR, so its text changes whenever that resource entry
     * changes.
     */
    static String getMsgHTTP_URL_ERROR() {
        return ResManager.loadKDString("http请求失败","ErrorCodeConstant_6", "imc-rim-common");
    }

    static String getMsgPARAM_FORMAT_ERROR() {
        return ResManager.loadKDString("参数格式有误。","ErrorCodeConstant_7", "imc-rim-common");
    }

    /**
     * Backs AWS_COFNIG_ERROR, code "0030"; its text asks the user to configure the interface
     * parameters for the current organization first.
     */
    static String getMsgAWS_COFNIG_ERROR() {
        return ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数","ErrorCodeConstant_8", "imc-rim-common");
    }

    static String getMsgAWS_AES_ENCRYPT_ERROR() {
        return ResManager.loadKDString("请求发票云参数加密失败","ErrorCodeConstant_9", "imc-rim-common");
    }

    static String getMsgCOLLECT_EXCEL_FAIL() {
        return ResManager.loadKDString("获取excel异步处理结果出错，执行失败。","ErrorCodeConstant_10", "imc-rim-common");
    }

    /**
     * The text sends the user to the recognition and check-method configuration under the
     * receiving settings, the place to inspect when CHECK_ERROR_TYPE, code "0230", is returned.
     */
    static String getMsgCHECK_ERROR_TYPE() {
        return ResManager.loadKDString("查验方式配置有误，请检查进项配置-收票管理配置-识别查验方式配置","ErrorCodeConstant_11", "imc-rim-common");
    }

    static String getMsgDEDUCT_TEMPLATE_ERROR() {
        return ResManager.loadKDString("模板格式有误，请按照下载的Excel模板填写。","ErrorCodeConstant_12", "imc-rim-common");
    }

    /**
     * Codes 3002 to 3005 here overlap ErrorType numbering. Only 3002 and 3003 mean the same there,
     * while ErrorType uses 3004 for the missing-licence case that this interface codes as "0013".
     */
    static String getMsgEXPENSE_ALL_REPEAT() {
        return ResManager.loadKDString("全部重复报销","ErrorCodeConstant_13", "imc-rim-common");
    }

    static String getMsgEXPENSE_PART_REPEAT() {
        return ResManager.loadKDString("部分重复报销","ErrorCodeConstant_14", "imc-rim-common");
    }

    /**
     * The text states that the expense bill ID and the serial-number collection may not both be
     * empty; at least one must be supplied.
     */
    static String getMsgEXPENSE_ID_NULL() {
        return ResManager.loadKDString("“报销单ID”和“流水号集合”不能同时为空。","ErrorCodeConstant_15", "imc-rim-common");
    }

    static String getMsgEXPENSE_VOUCH_ID_NULL() {
        return ResManager.loadKDString("凭证ID不能为空。","ErrorCodeConstant_16", "imc-rim-common");
    }

}
