/*
 * Mutable holder for one invoice of a bill, with no logic, validation or defaults: strings,
 * BigDecimal amounts, Long org ids and extInfo stay null until set, and allowRepeat stays false.
 * An ExpenseDTO carries a list of these in invoiceList. Because every getter returns the stored
 * reference, a caller that changes extInfo through its getter changes this DTO too.
 */
package kd.imc.rim.common.expense.domain;

import java.math.BigDecimal;
import com.alibaba.fastjson.JSONObject;

/**
 * An invoice of a bill as the business system sends it (one entry of invoiceData).
 */
public class ExpenseInvoiceDTO {

    /**
     * Invoice serial number; rim_vouch_relation stores the same kind of value in billid for
     * invoice links (bill_type "2").
     */
    private String serialNo;
    /**
     * Bill id and number held per invoice; nothing in this class keeps them equal to the owning
     * ExpenseDTO's expenseId and expenseNum.
     */
    private String expenseId;
    private String expenseNum;
    /**
     * Every amount field here is BigDecimal and null when not sent, so code that adds amounts must
     * handle null separately from zero.
     */
    private BigDecimal expenseAmount;
    /**
     * Per-invoice flag alongside ExpenseDTO.allowRepeat; it is primitive, so an unset value reads
     * as false.
     */
    private boolean allowRepeat;
    private String originalState;
    private String invoiceResource;
    private String entryId;
    private String remark;
    /**
     * The deduction and non-deduction codes are plain strings; no allowed values are checked here.
     */
    private String deductionFlag;
    private String deductionPurpose;
    private String notDeductibleType;
    private BigDecimal deductionAmount;
    private BigDecimal effectiveTaxAmount;
    private BigDecimal outputAmount;
    /**
     * orgId and outerOrgId are boxed, so either may be null independently of the other.
     */
    private Long orgId;
    private Long outerOrgId;
    /**
     * Free-form JSON kept as received and returned by reference.
     */
    private JSONObject extInfo;
    private String invFolderNo;
    private BigDecimal initialInvAmount;
    private BigDecimal finalInvAmount;
    private BigDecimal billTaxAmount;
    /**
     * Held as a String, unlike the other amounts, so it passes through as received without numeric
     * parsing.
     */
    private String availabilityRemainAmount;
    /**
     * rolloutTaxAmount and rolloutReason are separate fields, and nothing here requires one when
     * the other is set.
     */
    private BigDecimal rolloutTaxAmount;
    private String rolloutReason;
    /**
     * Code and description are stored apart and not checked against each other.
     */
    private String accountItemCode;
    private String accountItemDescript;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public String getNotDeductibleType() {
        return notDeductibleType;
    }

    public void setNotDeductibleType(String notDeductibleType) {
        this.notDeductibleType = notDeductibleType;
    }

    public BigDecimal getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(BigDecimal deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOuterOrgId() {
        return outerOrgId;
    }

    public void setOuterOrgId(Long outerOrgId) {
        this.outerOrgId = outerOrgId;
    }

    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }

    public String getInvFolderNo() {
        return invFolderNo;
    }

    public void setInvFolderNo(String invFolderNo) {
        this.invFolderNo = invFolderNo;
    }

    public BigDecimal getInitialInvAmount() {
        return initialInvAmount;
    }

    public void setInitialInvAmount(BigDecimal initialInvAmount) {
        this.initialInvAmount = initialInvAmount;
    }

    public BigDecimal getFinalInvAmount() {
        return finalInvAmount;
    }

    public void setFinalInvAmount(BigDecimal finalInvAmount) {
        this.finalInvAmount = finalInvAmount;
    }

    public BigDecimal getBillTaxAmount() {
        return billTaxAmount;
    }

    public void setBillTaxAmount(BigDecimal billTaxAmount) {
        this.billTaxAmount = billTaxAmount;
    }

    public String getAvailabilityRemainAmount() {
        return availabilityRemainAmount;
    }

    public void setAvailabilityRemainAmount(String availabilityRemainAmount) {
        this.availabilityRemainAmount = availabilityRemainAmount;
    }

    public BigDecimal getRolloutTaxAmount() {
        return rolloutTaxAmount;
    }

    public void setRolloutTaxAmount(BigDecimal rolloutTaxAmount) {
        this.rolloutTaxAmount = rolloutTaxAmount;
    }

    public String getRolloutReason() {
        return rolloutReason;
    }

    public void setRolloutReason(String rolloutReason) {
        this.rolloutReason = rolloutReason;
    }

    public String getAccountItemCode() {
        return accountItemCode;
    }

    public void setAccountItemCode(String accountItemCode) {
        this.accountItemCode = accountItemCode;
    }

    public String getAccountItemDescript() {
        return accountItemDescript;
    }

    public void setAccountItemDescript(String accountItemDescript) {
        this.accountItemDescript = accountItemDescript;
    }
}
