/*
 * Cover-update modes for a bill's attachments and invoices.
 */
package kd.imc.rim.common.constant;

/**
 * 单据更新时发票、附件的更新方式；请求中传 "1" 表示以本次传入的列表覆盖原有关联
 */
public enum UpdateInvoiceAndAttachTypeEnum {

    /** 附件覆盖更新 */
    ATTACHMENT_UPDATE_TYPE_COVER("1"),
    /** 发票覆盖更新 */
    INVOICE_UPDATE_TYPE_COVER("1");

    /**
     * Both constants hold "1", so a code alone cannot tell them apart.
     */
    private final String code;

    UpdateInvoiceAndAttachTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
