/*
 * Holds one goods line as eight private fields with plain getters and setters that store and
 * return values unchanged, null included. Amounts, quantity and rate are BigDecimal, while codes,
 * names, unit and source are strings. No arithmetic links the fields, so taxAmount is never
 * derived here from unitPrice, num or taxRate.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 海关专用缴款书发票明细对象
 *
 */
@SdkDeprecated
public class CustomItems {
    /**
     * The recognition list ties the key goodsCode to taxnoInfo, and this class has no separate
     * goods code field.
     */
    @CheckConvert(keys = {"taxnoInfo", "shdm"})
    @RecognitionConvert(keys = {"taxnoInfo", "tax_number", "goodsCode"})
    private String taxnoInfo;// 税号
    @CheckConvert(keys = {"goodsName", "hwmc"})
    @RecognitionConvert(keys = {"name_of_goods", "goodsName"})
    private String goodsName;// 货物名称
    /**
     * The recognition keys include detailAmount as well as unitPrice, so in this type both names
     * are tied to the one field.
     */
    @CheckConvert(keys = {"unitPrice", "wsjg"})
    @RecognitionConvert(keys = {"dutiable_price", "unitPrice", "detailAmount"})
    private BigDecimal unitPrice;// 完税价格
    @CheckConvert(keys = {"num", "sl"})
    @RecognitionConvert(keys = {"num", "quantity"})
    private BigDecimal num;// 数量
    @CheckConvert(keys = {"taxRate", "hwslv"})
    @RecognitionConvert(keys = {"taxRate", "tax_rate"})
    private BigDecimal taxRate;// 行税率
    /**
     * unit has only a CheckConvert list, and no RecognitionConvert keys are declared for it.
     */
    @CheckConvert(keys = {"unit", "dw"})
    private String unit;//单位
    @CheckConvert(keys = {"taxAmount", "skje"})
    @RecognitionConvert(keys = {"taxAmount", "tax"})
    private BigDecimal taxAmount;// 税款金额
    /**
     * 商品明细来源
     */
    private String itemSource;


    public String getTaxnoInfo() {
        return taxnoInfo;
    }

    public void setTaxnoInfo(String taxnoInfo) {
        this.taxnoInfo = taxnoInfo;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    /**
     * The rate is stored as given. Nothing here fixes its scale or whether it is a fraction or a
     * percentage.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getItemSource() {
        return itemSource;
    }

    /**
     * itemSource has neither key annotation. Its value is whatever setItemSource last stored, or
     * null until then.
     */
    public void setItemSource(String itemSource) {
        this.itemSource = itemSource;
    }
}
