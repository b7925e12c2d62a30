/*
 * Pairs open-API error cases with a localized message and a numeric error code string, for example
 * "2002" for an over-limit count.
 */
package kd.imc.rim.common.message.error;

import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

@SuppressWarnings("serial")
public enum OpenAPIErrorContant {

    INVOICETPE_NULL(new MultiLangEnumBridge("发票类型为空", "OpenAPIErrorContant_0", "imc-rim-common"), "2001"),

    INVOICECOUNT_OVER(new MultiLangEnumBridge("数量超过限制", "OpenAPIErrorContant_1", "imc-rim-common"), "2002");

    private MultiLangEnumBridge bridge;
    private String code;

    private OpenAPIErrorContant(MultiLangEnumBridge bridge, String code) {
        this.bridge = bridge;
        this.code = code;
    }

    @SdkDeprecated
    public String getName() {
        return bridge.loadKDString();
    }

    @SdkDeprecated
    public String getCode() {
        return code;
    }

    /**
     * This changes the code on the shared enum constant, so every later getCode caller sees the
     * new value.
     */
    protected void setCode(String code) {
        this.code = code;
    }
}
