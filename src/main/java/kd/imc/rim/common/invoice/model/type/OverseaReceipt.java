package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;

import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海外收据（识别结果）。Fields marked OverseaMerge are filled from earlier pages when blank on the
 * last one.
 */
public class OverseaReceipt {

    /** 类型 id（InputInvoiceTypeEnum） */
    private Long invoiceType;
    @RecognitionConvert(keys = {"invoiceNo", "receiptNumber", "invoiceNumber"})
    private String invoiceNo;
    /** yyyy-MM-dd */
    @OverseaMerge
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    private String invoiceDate;
    /** 币别（编码或名称） */
    @OverseaMerge
    @RecognitionConvert(keys = {"currencyName", "currency"})
    private String currencyName;
    @RecognitionConvert(keys = {"totalAmount", "total"})
    private BigDecimal totalAmount;
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerName", "purchaserName"})
    private String buyerName;
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerAddress", "purchaserAddress"})
    private String buyerAddress;
    @OverseaMerge
    @RecognitionConvert(keys = {"salerName", "sellerName"})
    private String salerName;
    @OverseaMerge
    @RecognitionConvert(keys = {"salerAddress", "sellerAddress"})
    private String salerAddress;
    @OverseaMerge
    @RecognitionConvert(keys = {"country"})
    private String country;
    @RecognitionConvert(keys = {"remark"})
    private String remark;
    /** 识别区域（JSON 文本） */
    @RecognitionConvert(keys = {"region"})
    private String region;
    @RecognitionConvert(keys = {"orientation"})
    private String orientation;
    /** 明细，原样保留 */
    private JSONArray items;

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerAddress() {
        return salerAddress;
    }

    public void setSalerAddress(String salerAddress) {
        this.salerAddress = salerAddress;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
}

