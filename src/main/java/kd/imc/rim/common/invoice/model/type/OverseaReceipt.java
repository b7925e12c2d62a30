/*
 * Holds what was recognized on an overseas receipt, read through getters only. Each annotated
 * field lists, in RecognitionConvert, the keys a recognition result may carry it under. The type
 * id and the raw item lines have no such keys.
 */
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
    /**
     * Read from whichever of invoiceNo, receiptNumber or invoiceNumber is present. It has no
     * OverseaMerge mark, so a blank number is not taken from earlier pages.
     */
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
    /**
     * BigDecimal keeps the recognized total's decimal places exactly. Like the number, it is not
     * merged across pages.
     */
    @RecognitionConvert(keys = {"totalAmount", "total"})
    private BigDecimal totalAmount;
    /**
     * The buyer and seller names and addresses each accept a buyer/purchaser or saler/seller key,
     * and all of them are merged from earlier pages.
     */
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
    /**
     * Only one source key, country, and merged across pages like the party fields.
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"country"})
    private String country;
    /**
     * Not merged, so it reflects the last page alone.
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;
    /** 识别区域（JSON 文本） */
    @RecognitionConvert(keys = {"region"})
    private String region;
    /**
     * Kept as recognized text and not merged.
     */
    @RecognitionConvert(keys = {"orientation"})
    private String orientation;
    /** 明细，原样保留 */
    private JSONArray items;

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

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public String getSalerName() {
        return salerName;
    }

    public String getSalerAddress() {
        return salerAddress;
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

    /**
     * Returns the held array itself, so a caller's changes to it show in this receipt.
     */
    public JSONArray getItems() {
        return items;
    }

}

