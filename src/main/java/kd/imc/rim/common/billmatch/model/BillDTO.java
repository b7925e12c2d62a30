/*
 * Holds one bill line for three-way matching. It extends InvoiceDTO with a bill number, goods
 * code, issue date, order and material sequence numbers, a unique id, an organization id, a bill
 * id and a source system, each exposed through a plain getter and setter with no checks or
 * defaults. Two fields carry BillMatchAnnotation: billId with seq 2 and alias doc_id, and
 * goodsCode with seq 3 and alias product_code. Every field starts as null.
 */
package kd.imc.rim.common.billmatch.model;

import java.util.Date;

import kd.imc.rim.common.annotation.BillMatchAnnotation;

public class BillDTO extends InvoiceDTO {
    private String billno;
    @BillMatchAnnotation(seq = 3, alias = "product_code")
    private String goodsCode;
    /**
     * The getter and setter pass the same mutable Date reference in and out.
     */
    private Date issueDate;
    private String orderno;
    private String orderSeq;
    private String materialSeq;
    private String uniqueId;
    private Long orgId;
    @BillMatchAnnotation(seq = 2, alias = "doc_id")
    private Long billId;
    private String system;

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public String getOrderSeq() {
        return orderSeq;
    }

    public void setOrderSeq(String orderSeq) {
        this.orderSeq = orderSeq;
    }

    public String getMaterialSeq() {
        return materialSeq;
    }

    public void setMaterialSeq(String materialSeq) {
        this.materialSeq = materialSeq;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
