/*
 * Mutable holder for one attachment. ExpenseDTO.setAttachList fills it from one element of
 * attachmentData, setting each field from the JSON key of the same name, except attachRemark,
 * which comes from "remark", and attachId, which that method leaves unset. There is no validation,
 * so every field may be null.
 */
package kd.imc.rim.common.expense.domain;

/**
 * An attachment of a bill: its number, file and, for an invoice's attachment, the invoice serial number.
 */
public class ExpenseAttachDTO {

    /**
     * setAttachList does not fill this, so it stays null unless a caller sets it.
     */
    private String attachId;
    private String attachNo;
    /**
     * Null or empty marks an attachment of the bill itself; otherwise it is the serial number of
     * the invoice the attachment belongs to.
     */
    private String serialNo;
    private String attachName;
    private String attachRemark;
    private String attachUrl;
    private String attachType;
    private String snapshotUrl;
    private String originalFileName;
    /**
     * Kept apart from originalFileName, so the name and its extension reach the DTO separately as
     * the request sends them.
     */
    private String fileExtension;
    /**
     * Typed Object because setAttachList reads it with get rather than getString, so a number,
     * string or nested JSON value keeps the type it had in the request.
     */
    private Object attachCategory;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachRemark() {
        return attachRemark;
    }

    public void setAttachRemark(String attachRemark) {
        this.attachRemark = attachRemark;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public Object getAttachCategory() {
        return attachCategory;
    }

    public void setAttachCategory(Object attachCategory) {
        this.attachCategory = attachCategory;
    }
}
