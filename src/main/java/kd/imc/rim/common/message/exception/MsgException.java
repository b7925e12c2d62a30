package kd.imc.rim.common.message.exception;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ErrorType;

/**
 * Business error with an error code, a message and optional data. Unchecked: it is thrown from
 * methods without a throws clause. A message given without a code carries the general failure code.
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMsg;
    private final JSONObject data;

    public MsgException(String errorMsg) {
        this(null, ErrorType.FAIL.getCode(), errorMsg, null);
    }

    public MsgException(String errorCode, String errorMsg) {
        this(null, errorCode, errorMsg, null);
    }

    public MsgException(String errorCode, String errorMsg, JSONObject data) {
        this(null, errorCode, errorMsg, data);
    }

    public MsgException(Throwable cause, String errorMsg) {
        this(cause, ErrorType.FAIL.getCode(), errorMsg, null);
    }

    public MsgException(Throwable cause, String errorCode, String errorMsg) {
        this(cause, errorCode, errorMsg, null);
    }

    private MsgException(Throwable cause, String errorCode, String errorMsg, JSONObject data) {
        super(errorMsg, cause);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public JSONObject getData() {
        return data;
    }
}
