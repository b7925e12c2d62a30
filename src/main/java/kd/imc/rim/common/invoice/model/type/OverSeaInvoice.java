package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;

import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海外发票（识别结果）。A field marked OverseaMerge that is blank on the last page of a multi-page
 * invoice is filled from the pages before it.
 */
public class OverSeaInvoice {

    /** 类型 id（InputInvoiceTypeEnum） */
    private Long invoiceType;
    @RecognitionConvert(keys = {"invoiceNo", "invoiceNumber"})
    private String invoiceNo;
    /** yyyy-MM-dd */
    @OverseaMerge
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    private String invoiceDate;
    /** 币别（编码或名称） */
    @OverseaMerge
    @RecognitionConvert(keys = {"currencyName", "currency"})
    private String currencyName;
    @RecognitionConvert(keys = {"invoiceAmount", "netAmount"})
    private BigDecimal invoiceAmount;
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount", "tax"})
    private BigDecimal totalTaxAmount;
    @RecognitionConvert(keys = {"totalAmount", "total"})
    private BigDecimal totalAmount;
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerName", "purchaserName"})
    private String buyerName;
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerTaxNo", "purchaserTaxNo"})
    private String buyerTaxNo;
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerAddress", "purchaserAddress"})
    private String buyerAddress;
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerAccount", "purchaserAccount"})
    private String buyerAccount;
    @OverseaMerge
    @RecognitionConvert(keys = {"salerName", "sellerName"})
    private String salerName;
    @OverseaMerge
    @RecognitionConvert(keys = {"salerTaxNo", "sellerTaxNo"})
    private String salerTaxNo;
    @OverseaMerge
    @RecognitionConvert(keys = {"salerAddress", "sellerAddress"})
    private String salerAddress;
    @OverseaMerge
    @RecognitionConvert(keys = {"salerAccount", "sellerAccount"})
    private String salerAccount;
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
    /** 税费汇总第1项 */
    @RecognitionConvert(keys = {"taxType1"})
    private String taxType1;
    @RecognitionConvert(keys = {"taxRate1"})
    private String taxRate1;
    @RecognitionConvert(keys = {"invoiceAmount1"})
    private BigDecimal invoiceAmount1;
    @RecognitionConvert(keys = {"taxAmount1"})
    private BigDecimal taxAmount1;
    @RecognitionConvert(keys = {"taxType2"})
    private String taxType2;
    @RecognitionConvert(keys = {"taxRate2"})
    private String taxRate2;
    @RecognitionConvert(keys = {"invoiceAmount2"})
    private BigDecimal invoiceAmount2;
    @RecognitionConvert(keys = {"taxAmount2"})
    private BigDecimal taxAmount2;
    @RecognitionConvert(keys = {"taxType3"})
    private String taxType3;
    @RecognitionConvert(keys = {"taxRate3"})
    private String taxRate3;
    @RecognitionConvert(keys = {"invoiceAmount3"})
    private BigDecimal invoiceAmount3;
    @RecognitionConvert(keys = {"taxAmount3"})
    private BigDecimal taxAmount3;
    @RecognitionConvert(keys = {"taxType4"})
    private String taxType4;
    @RecognitionConvert(keys = {"taxRate4"})
    private String taxRate4;
    @RecognitionConvert(keys = {"invoiceAmount4"})
    private BigDecimal invoiceAmount4;
    @RecognitionConvert(keys = {"taxAmount4"})
    private BigDecimal taxAmount4;
    @RecognitionConvert(keys = {"taxType5"})
    private String taxType5;
    @RecognitionConvert(keys = {"taxRate5"})
    private String taxRate5;
    @RecognitionConvert(keys = {"invoiceAmount5"})
    private BigDecimal invoiceAmount5;
    @RecognitionConvert(keys = {"taxAmount5"})
    private BigDecimal taxAmount5;
    /** 商品明细，原样保留 */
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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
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

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerAddress() {
        return salerAddress;
    }

    public void setSalerAddress(String salerAddress) {
        this.salerAddress = salerAddress;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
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

    public String getTaxType1() {
        return taxType1;
    }

    public void setTaxType1(String taxType1) {
        this.taxType1 = taxType1;
    }

    public String getTaxRate1() {
        return taxRate1;
    }

    public void setTaxRate1(String taxRate1) {
        this.taxRate1 = taxRate1;
    }

    public BigDecimal getInvoiceAmount1() {
        return invoiceAmount1;
    }

    public void setInvoiceAmount1(BigDecimal invoiceAmount1) {
        this.invoiceAmount1 = invoiceAmount1;
    }

    public BigDecimal getTaxAmount1() {
        return taxAmount1;
    }

    public void setTaxAmount1(BigDecimal taxAmount1) {
        this.taxAmount1 = taxAmount1;
    }

    public String getTaxType2() {
        return taxType2;
    }

    public void setTaxType2(String taxType2) {
        this.taxType2 = taxType2;
    }

    public String getTaxRate2() {
        return taxRate2;
    }

    public void setTaxRate2(String taxRate2) {
        this.taxRate2 = taxRate2;
    }

    public BigDecimal getInvoiceAmount2() {
        return invoiceAmount2;
    }

    public void setInvoiceAmount2(BigDecimal invoiceAmount2) {
        this.invoiceAmount2 = invoiceAmount2;
    }

    public BigDecimal getTaxAmount2() {
        return taxAmount2;
    }

    public void setTaxAmount2(BigDecimal taxAmount2) {
        this.taxAmount2 = taxAmount2;
    }

    public String getTaxType3() {
        return taxType3;
    }

    public void setTaxType3(String taxType3) {
        this.taxType3 = taxType3;
    }

    public String getTaxRate3() {
        return taxRate3;
    }

    public void setTaxRate3(String taxRate3) {
        this.taxRate3 = taxRate3;
    }

    public BigDecimal getInvoiceAmount3() {
        return invoiceAmount3;
    }

    public void setInvoiceAmount3(BigDecimal invoiceAmount3) {
        this.invoiceAmount3 = invoiceAmount3;
    }

    public BigDecimal getTaxAmount3() {
        return taxAmount3;
    }

    public void setTaxAmount3(BigDecimal taxAmount3) {
        this.taxAmount3 = taxAmount3;
    }

    public String getTaxType4() {
        return taxType4;
    }

    public void setTaxType4(String taxType4) {
        this.taxType4 = taxType4;
    }

    public String getTaxRate4() {
        return taxRate4;
    }

    public void setTaxRate4(String taxRate4) {
        this.taxRate4 = taxRate4;
    }

    public BigDecimal getInvoiceAmount4() {
        return invoiceAmount4;
    }

    public void setInvoiceAmount4(BigDecimal invoiceAmount4) {
        this.invoiceAmount4 = invoiceAmount4;
    }

    public BigDecimal getTaxAmount4() {
        return taxAmount4;
    }

    public void setTaxAmount4(BigDecimal taxAmount4) {
        this.taxAmount4 = taxAmount4;
    }

    public String getTaxType5() {
        return taxType5;
    }

    public void setTaxType5(String taxType5) {
        this.taxType5 = taxType5;
    }

    public String getTaxRate5() {
        return taxRate5;
    }

    public void setTaxRate5(String taxRate5) {
        this.taxRate5 = taxRate5;
    }

    public BigDecimal getInvoiceAmount5() {
        return invoiceAmount5;
    }

    public void setInvoiceAmount5(BigDecimal invoiceAmount5) {
        this.invoiceAmount5 = invoiceAmount5;
    }

    public BigDecimal getTaxAmount5() {
        return taxAmount5;
    }

    public void setTaxAmount5(BigDecimal taxAmount5) {
        this.taxAmount5 = taxAmount5;
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
}

