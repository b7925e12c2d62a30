/*
 * Holder for one voucher of a bill, carried in ExpenseDTO.voucherList. All six fields are strings,
 * so dates and times stay unparsed here and are validated, if at all, by whatever reads them.
 */
package kd.imc.rim.common.expense.domain;

/**
 * A voucher the bill was posted with; serialized with the keys VoucherService reads (vouchId, vouchNo, ...).
 */
public class ExpenseVoucherDTO {

    private String resource;
    private String vouchId;
    private String vouchNo;
    /**
     * VoucherService.newLink parses a non-blank accountDate with DateUtils.stringToDate and stores
     * null for a blank one.
     */
    private String accountDate;
    /**
     * newLink falls back to the current time when accountTime is absent from the voucher JSON.
     */
    private String accountTime;
    private String businessDate;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getVouchNo() {
        return vouchNo;
    }

    public void setVouchNo(String vouchNo) {
        this.vouchNo = vouchNo;
    }

    public String getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }

    public String getAccountTime() {
        return accountTime;
    }

    public void setAccountTime(String accountTime) {
        this.accountTime = accountTime;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }
}
