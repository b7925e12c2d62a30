/*
 * Mutable holder for one bill. Scalar fields, and the invoice, cover and voucher lists, are set
 * through plain setters; attachDTOList, deleteAttachRelation and updateAttachRelation are written
 * only by setAttachList, which reads them from a fastjson request. The list fields start null, and
 * nothing here turns null into an empty list, so readers must check for null.
 * VoucherService.saveVoucherCover also uses this class as a carrier: it sets only expenseId (the
 * voucher id), resource and a one-element coverDTOList and leaves everything else null or false.
 */
package kd.imc.rim.common.expense.domain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A bill of a business system with its invoices, attachments, covers and vouchers, as received.
 */
public class ExpenseDTO {

    /**
     * The bill's id; saveVoucherCover puts a voucher id here so the cover is stored against the
     * voucher.
     */
    private String expenseId;
    private String expenseNum;
    private String expenseType;
    /**
     * saveVoucherCover copies the request's resource here next to expenseId.
     */
    private String resource;
    private String entityId;
    private String viewPage;
    /**
     * Kept as a string; no values are checked in this class.
     */
    private String status;
    private String billUser;
    private String creatorName;
    private String remark;
    private String batch;
    private String bussinSysBillStatus;
    private String bussinSysOrgCode;
    private String bussinSysBillOrgCode;
    private String paymentTerms;
    private String paymentMethod;
    private String bussinSysUserId;
    private String userLoginId;
    private String fullPayFlag;
    private String invoiceUpdateType;
    private String attachmentUpdateType;
    private String originalId;
    private String originalType;
    private String reimbursingId;
    /**
     * Date fields are held as java.util.Date objects and stay null when not sent; nothing here
     * formats or parses them.
     */
    private Date expenseTime;
    private Date dueDate;
    private Date updateTime;
    /**
     * Boxed Long ids, so an unset id reads as null, unlike the primitive boolean flags further
     * down, which read as false.
     */
    private Long orgId;
    private Long applyOrgId;
    private Long currencyId;
    private Long country;
    /**
     * BigDecimal keeps the totals exact; null means not sent, which differs from zero.
     */
    private BigDecimal billTotalAmount;
    private BigDecimal billTotalTaxAmount;
    /**
     * Each entry is one invoice of the bill; this class never fills it, so it is null until
     * setInvoiceList is called.
     */
    private List<ExpenseInvoiceDTO> invoiceList;
    /**
     * Built only by setAttachList with one DTO per element of attachmentData, in array order. It
     * stays null when the request has no such array, while an empty array gives an empty list.
     */
    private List<ExpenseAttachDTO> attachDTOList;
    /**
     * saveVoucherCover sets a one-element list here.
     */
    private List<ExpenseCoverDTO> coverDTOList;
    private List<ExpenseVoucherDTO> voucherList;
    /**
     * Each element is a string-to-string map; this class adds no structure or checks to it.
     */
    private List<Map<String, String>> botpBillList;
    /**
     * Primitive flags default to false, so a value that was never set cannot be told apart from an
     * explicit false.
     */
    private boolean allowRepeat;
    private boolean updateInvoiceOrg;
    private boolean v2Flag;
    private boolean fromAwsFlag;
    /**
     * True only when the request's deleteAttachRelation is "1" or "true" in any letter case; null,
     * "0" or "yes" give false.
     */
    private boolean deleteAttachRelation;

    /** "1": rebuild the links from the attachments cached for the bill; "2": replace them with the request's. */
    private String updateAttachRelation;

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

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getBussinSysBillStatus() {
        return bussinSysBillStatus;
    }

    public void setBussinSysBillStatus(String bussinSysBillStatus) {
        this.bussinSysBillStatus = bussinSysBillStatus;
    }

    public String getBussinSysOrgCode() {
        return bussinSysOrgCode;
    }

    public void setBussinSysOrgCode(String bussinSysOrgCode) {
        this.bussinSysOrgCode = bussinSysOrgCode;
    }

    public String getBussinSysBillOrgCode() {
        return bussinSysBillOrgCode;
    }

    public void setBussinSysBillOrgCode(String bussinSysBillOrgCode) {
        this.bussinSysBillOrgCode = bussinSysBillOrgCode;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getBussinSysUserId() {
        return bussinSysUserId;
    }

    public void setBussinSysUserId(String bussinSysUserId) {
        this.bussinSysUserId = bussinSysUserId;
    }

    public String getUserLoginId() {
        return userLoginId;
    }

    public void setUserLoginId(String userLoginId) {
        this.userLoginId = userLoginId;
    }

    public String getFullPayFlag() {
        return fullPayFlag;
    }

    public void setFullPayFlag(String fullPayFlag) {
        this.fullPayFlag = fullPayFlag;
    }

    public String getInvoiceUpdateType() {
        return invoiceUpdateType;
    }

    public void setInvoiceUpdateType(String invoiceUpdateType) {
        this.invoiceUpdateType = invoiceUpdateType;
    }

    public String getAttachmentUpdateType() {
        return attachmentUpdateType;
    }

    public void setAttachmentUpdateType(String attachmentUpdateType) {
        this.attachmentUpdateType = attachmentUpdateType;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public Date getExpenseTime() {
        return expenseTime;
    }

    public void setExpenseTime(Date expenseTime) {
        this.expenseTime = expenseTime;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public BigDecimal getBillTotalAmount() {
        return billTotalAmount;
    }

    public void setBillTotalAmount(BigDecimal billTotalAmount) {
        this.billTotalAmount = billTotalAmount;
    }

    public BigDecimal getBillTotalTaxAmount() {
        return billTotalTaxAmount;
    }

    public void setBillTotalTaxAmount(BigDecimal billTotalTaxAmount) {
        this.billTotalTaxAmount = billTotalTaxAmount;
    }

    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<ExpenseAttachDTO> getAttachDTOList() {
        return attachDTOList;
    }

    public List<ExpenseCoverDTO> getCoverDTOList() {
        return coverDTOList;
    }

    public void setCoverDTOList(List<ExpenseCoverDTO> coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    public List<ExpenseVoucherDTO> getVoucherList() {
        return voucherList;
    }

    public void setVoucherList(List<ExpenseVoucherDTO> voucherList) {
        this.voucherList = voucherList;
    }

    public List<Map<String, String>> getBotpBillList() {
        return botpBillList;
    }

    public void setBotpBillList(List<Map<String, String>> botpBillList) {
        this.botpBillList = botpBillList;
    }

    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public boolean isUpdateInvoiceOrg() {
        return updateInvoiceOrg;
    }

    public void setUpdateInvoiceOrg(boolean updateInvoiceOrg) {
        this.updateInvoiceOrg = updateInvoiceOrg;
    }

    public boolean isV2Flag() {
        return v2Flag;
    }

    public void setV2Flag(boolean v2Flag) {
        this.v2Flag = v2Flag;
    }

    public boolean isFromAwsFlag() {
        return fromAwsFlag;
    }

    public boolean isDeleteAttachRelation() {
        return deleteAttachRelation;
    }

    /**
     * Returns the raw string despite the is- prefix: null when the request lacked the key,
     * otherwise exactly what was sent, for example "1" or "2".
     */
    public String isUpdateAttachRelation() {
        return updateAttachRelation;
    }

    /**
     * Reads the request's attachments: "attachmentData" [{attachNo, serialNo (the invoice it belongs
     * to, empty for the bill's own), attachName, remark, attachUrl, attachType, snapshotUrl,
     * originalFileName, fileExtension, attachCategory}] (the keys the attachment query answers with),
     * "updateAttachRelation" and "deleteAttachRelation" ("1"/"true"). A missing array leaves the list null.
     */
    public void setAttachList(JSONObject request) {
        // A null request returns before any field is touched, so values from an earlier call stay
        // in place.
        if (request == null) {
            return;
        }
        // The two relation flags are read before the array check, so they are updated even when
        // attachmentData is missing.
        updateAttachRelation = request.getString("updateAttachRelation");
        String delete = request.getString("deleteAttachRelation");
        // "1".equals and "true".equalsIgnoreCase both accept null; for example "TRUE" gives true,
        // while "0" or null gives false.
        deleteAttachRelation = "1".equals(delete) || "true".equalsIgnoreCase(delete);
        JSONArray attachments = request.getJSONArray("attachmentData");
        // Returning here leaves attachDTOList as it was (null on a fresh object), although both
        // flags above have already been overwritten.
        if (attachments == null) {
            return;
        }
        // A fresh list replaces any earlier one rather than appending to it; it is presized to the
        // array length.
        attachDTOList = new ArrayList<>(attachments.size());
        for (int i = 0; i < attachments.size(); i++) {
            JSONObject attach = attachments.getJSONObject(i);
            ExpenseAttachDTO dto = new ExpenseAttachDTO();
            dto.setAttachNo(attach.getString("attachNo"));
            dto.setSerialNo(attach.getString("serialNo"));
            dto.setAttachName(attach.getString("attachName"));
            // The JSON key is "remark", while the DTO field is attachRemark.
            dto.setAttachRemark(attach.getString("remark"));
            dto.setAttachUrl(attach.getString("attachUrl"));
            dto.setAttachType(attach.getString("attachType"));
            dto.setSnapshotUrl(attach.getString("snapshotUrl"));
            dto.setOriginalFileName(attach.getString("originalFileName"));
            dto.setFileExtension(attach.getString("fileExtension"));
            // get rather than getString, so the category keeps its JSON type instead of becoming a
            // string.
            dto.setAttachCategory(attach.get("attachCategory"));
            attachDTOList.add(dto);
        }
    }
}
