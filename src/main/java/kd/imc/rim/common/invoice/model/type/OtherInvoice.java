/*
 * Holds a recognised invoice for ConvertFieldUtil.toEntity, which creates it through the default
 * constructor and sets the private fields by reflection; fastjson reads them back through the
 * getters when convert serialises the entity. invoiceType and items have no key list and are
 * filled from the resolved type id and the goods lines. In check mode no field carries
 * @CheckConvert, so each field is read under its own name. pageNum is the one field with a setter.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 其他发票（识别结果）。Field names are the standard invoice keys; the recognition keys of each
 * field are tried in order.
 */
public class OtherInvoice {

    /** 类型 id（InputInvoiceTypeEnum） */
    private Long invoiceType;
    /**
     * The standard key comes first, so an invoice that is already standard is read as it is before
     * the capitalised names a recognition result may use.
     */
    @RecognitionConvert(keys = {"invoiceCode", "InvoiceCode"})
    private String invoiceCode;
    @RecognitionConvert(keys = {"invoiceNo", "InvoiceNo", "InvoiceNumber"})
    private String invoiceNo;
    /** yyyy-MM-dd */
    @RecognitionConvert(keys = {"invoiceDate", "InvoiceDate"})
    private String invoiceDate;
    /** 票据标题；含“清单”时为销货清单 */
    @RecognitionConvert(keys = {"title", "Title", "InvoiceTitle"})
    private String title;
    /**
     * castValue strips separators from the text, so "1,000.00" is stored as 1000.00.
     */
    @RecognitionConvert(keys = {"invoiceAmount", "AmountExcludingTax"})
    private BigDecimal invoiceAmount;
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount", "TaxAmount"})
    private BigDecimal totalTaxAmount;
    @RecognitionConvert(keys = {"totalAmount", "TotalAmount", "AmountIncludingTax"})
    private BigDecimal totalAmount;
    @RecognitionConvert(keys = {"buyerName", "BuyerName"})
    private String buyerName;
    @RecognitionConvert(keys = {"buyerTaxNo", "BuyerTaxNo"})
    private String buyerTaxNo;
    @RecognitionConvert(keys = {"salerName", "SellerName"})
    private String salerName;
    @RecognitionConvert(keys = {"salerTaxNo", "SellerTaxNo"})
    private String salerTaxNo;
    @RecognitionConvert(keys = {"remark", "Remark"})
    private String remark;
    /** 销货清单页数 */
    @RecognitionConvert(keys = {"pageNum"})
    private String pageNum;
    /** 明细，原样保留 */
    private JSONArray items;

    public Long getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getTitle() {
        return title;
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

    public String getSalerName() {
        return salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public String getRemark() {
        return remark;
    }

    public String getPageNum() {
        return pageNum;
    }

    /**
     * The only setter, so pageNum is the one value a caller can change after conversion.
     */
    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * The lines are filled only when the conversion is given an itemsKey, and they are not
     * converted through a goods-line class.
     */
    public JSONArray getItems() {
        return items;
    }

}

