/*
 * Carries one cover, for example from VoucherService.saveVoucherCover to CoverService inside an
 * ExpenseDTO's coverDTOList. Neither base64 nor localUrl is required here.
 */
package kd.imc.rim.common.expense.domain;

/**
 * The cover of a bill: a base64 file or a URL, with its snapshot; fileType 1 is a PDF, 2 another file.
 */
public class ExpenseCoverDTO {

    private String coverNo;
    private String base64;
    /**
     * saveVoucherCover fills this from the request key "coverFileURL".
     */
    private String localUrl;
    private String snapshotUrl;
    /**
     * saveVoucherCover derives it from coverType: "PDF" or "1" gives 1, and "jpg" or a missing
     * type gives 2.
     */
    private Integer fileType;
    /**
     * Primitive, so false unless set; saveVoucherCover sets it to true.
     */
    private boolean internal;

    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public Integer getFileType() {
        return fileType;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
