/*
 * Holds a recognised oversea invoice for ConvertFieldUtil.toEntity, which creates it through the
 * default constructor and sets each field from the first non-blank key of its @RecognitionConvert
 * list. The merge marks are on the date, currency, country and party fields, while the number,
 * amounts, tax lines, remark, region and orientation stay per page. For the oversea type,
 * checkNullValidate requires totalAmount and currencyName, so currencyName is both required and
 * one of the merged fields. fastjson reads the values back through the getters.
 */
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
    /**
     * Not marked for merging, so each page keeps its own number, or none.
     */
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
    /**
     * The amounts are per page and not merged; castValue strips commas, so "1,250.00" becomes
     * 1250.00, and a blank value leaves the field null.
     */
    @RecognitionConvert(keys = {"invoiceAmount", "netAmount"})
    private BigDecimal invoiceAmount;
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount", "tax"})
    private BigDecimal totalTaxAmount;
    /**
     * totalAmount is one of the two keys that checkNullValidate requires for this type.
     */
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
    /**
     * Country is merged like the party data.
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"country"})
    private String country;
    /**
     * Not merged, so a remark printed on an earlier page is not carried to the last page.
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;
    /** 识别区域（JSON 文本） */
    @RecognitionConvert(keys = {"region"})
    private String region;
    /**
     * Kept as the recognised text, with no conversion.
     */
    @RecognitionConvert(keys = {"orientation"})
    private String orientation;
    /** 税费汇总第1项 */
    @RecognitionConvert(keys = {"taxType1"})
    private String taxType1;
    /**
     * The tax summary holds up to five groups, each with a type, rate, net amount and tax, and
     * keys beyond the fifth group are not read. Rates stay text, so "20%" is stored as written;
     * only BigDecimal fields get the percent conversion in castValue.
     */
    @RecognitionConvert(keys = {"taxRate1"})
    private String taxRate1;
    /**
     * A group's amounts are BigDecimal, so "1,000" is stored as 1000 and text that cannot be
     * parsed leaves the field null.
     */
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

    /**
     * The class has no setters, because values arrive by reflection; these getters are what
     * fastjson reads when convert serialises the entity.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public String getSalerName() {
        return salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public String getSalerAddress() {
        return salerAddress;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public String getCountry() {
        return country;
    }

    public String getRemark() {
        return remark;
    }

    public String getRegion() {
        return region;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getTaxType1() {
        return taxType1;
    }

    public String getTaxRate1() {
        return taxRate1;
    }

    public BigDecimal getInvoiceAmount1() {
        return invoiceAmount1;
    }

    public BigDecimal getTaxAmount1() {
        return taxAmount1;
    }

    public String getTaxType2() {
        return taxType2;
    }

    public String getTaxRate2() {
        return taxRate2;
    }

    public BigDecimal getInvoiceAmount2() {
        return invoiceAmount2;
    }

    public BigDecimal getTaxAmount2() {
        return taxAmount2;
    }

    public String getTaxType3() {
        return taxType3;
    }

    public String getTaxRate3() {
        return taxRate3;
    }

    public BigDecimal getInvoiceAmount3() {
        return invoiceAmount3;
    }

    public BigDecimal getTaxAmount3() {
        return taxAmount3;
    }

    public String getTaxType4() {
        return taxType4;
    }

    public String getTaxRate4() {
        return taxRate4;
    }

    public BigDecimal getInvoiceAmount4() {
        return invoiceAmount4;
    }

    public BigDecimal getTaxAmount4() {
        return taxAmount4;
    }

    public String getTaxType5() {
        return taxType5;
    }

    public String getTaxRate5() {
        return taxRate5;
    }

    public BigDecimal getInvoiceAmount5() {
        return invoiceAmount5;
    }

    public BigDecimal getTaxAmount5() {
        return taxAmount5;
    }

    /**
     * The lines are filled only when the conversion is given an itemsKey; convert reads them from
     * "items".
     */
    public JSONArray getItems() {
        return items;
    }

}

