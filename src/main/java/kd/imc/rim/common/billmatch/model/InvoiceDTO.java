/*
 * Holds one invoice goods line for matching against bill lines, along with the invoice data needed
 * around it. Seven fields carry a BillMatchAnnotation (seq 1 and 4 to 9, with alias as the column
 * name). The fields from serialNo down carry none and hold the line's place in its invoice and the
 * invoice header. The class only stores values: it checks and derives nothing, and every field
 * starts null, or 0 for the two int fields.
 */
package kd.imc.rim.common.billmatch.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.annotation.BillMatchAnnotation;

/**
 * Invoice-side line for matching. The annotated fields are the CSV columns sent to the matching
 * service (ordered by seq); seq 2 and 3 are taken by BillDTO.
 */
public class InvoiceDTO {
    /**
     * Invoice line "serialNo_seq"; bill line "billId●◆■uniqueid".
     */
    @BillMatchAnnotation(seq = 1, alias = "item_id")
    private String itemId;
    /**
     * Annotation seq values must stay unique across the annotated fields, which use 1 and 4 to 9
     * here.
     */
    @BillMatchAnnotation(seq = 4, alias = "product_name")
    private String productName;
    /**
     * The field and its accessors all keep the spelling specificationodel while the alias reads
     * specification; renaming any of them changes the getter or setter name that callers use.
     */
    @BillMatchAnnotation(seq = 5, alias = "specification")
    private String specificationodel;
    @BillMatchAnnotation(seq = 6, alias = "unit")
    private String unit;
    /**
     * Quantity, unit price and amount have no default and may each be null; nothing here checks
     * that quantity times unit price equals amount.
     */
    @BillMatchAnnotation(seq = 7, alias = "quantity")
    private BigDecimal quantity;
    @BillMatchAnnotation(seq = 8, alias = "unit_price")
    private BigDecimal unitPrice;
    @BillMatchAnnotation(seq = 9, alias = "amount")
    private BigDecimal amount;
    private String serialNo;
    /**
     * Position of the line within its invoice, separate from the annotation's seq attribute that
     * orders columns.
     */
    private int seq;
    /**
     * Seq of the discount line merged into this line; 0 when none.
     */
    private int discountSeq;
    /**
     * Both Long fields are boxed, so null means unset and values must be compared with equals.
     */
    private Long invoiceType;
    private Long org;
    private String buyerTaxNo;
    private String salerName;
    private String invoiceNo;
    private String invoiceCode;
    /**
     * The setter stores the given Date object itself, so later changes the caller makes to it show
     * here too.
     */
    private Date invoiceDate;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSpecificationodel() {
        return specificationodel;
    }

    public void setSpecificationodel(String specificationodel) {
        this.specificationodel = specificationodel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getDiscountSeq() {
        return discountSeq;
    }

    public void setDiscountSeq(int discountSeq) {
        this.discountSeq = discountSeq;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }
}
