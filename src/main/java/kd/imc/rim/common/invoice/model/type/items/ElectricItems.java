/*
 * Holds one goods or service line as fourteen private String and BigDecimal fields, each behind a
 * getter and setter that store and return the value unchanged. Nine fields carry both a
 * CheckConvert and a RecognitionConvert key list. zeroTaxRateFlag carries only a CheckConvert
 * list, and discountType, preferentialPolicy, vatException and versionNo carry none. OrdinaryItems
 * and SpecialItems have the same fields and accessors and differ only in their annotations.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ElectricItems {

    /**
     * The check list names the field plus one other key. The recognition list adds the spellings
     * name and ItemName.
     */
    @CheckConvert(keys = {"goodsName", "hwhyslwfwmc"})
    @RecognitionConvert(keys = {"name", "goodsName", "ItemName"})
    private String goodsName;
    /**
     * The check list holds five keys, including taxClassificationCode and TaxClassificationCode,
     * so both casings are listed separately.
     */
    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "sphfwssflhbbm", "spbm", "TaxClassificationCode"})
    @RecognitionConvert(keys = {"goodsCode", "TaxClassificationCode"})
    private String goodsCode;
    @CheckConvert(keys = {"specificationModel", "specModel", "specificationModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "specModel", "specificationModel"})
    private String specModel;
    /**
     * unitPrice, num and detailAmount are independent fields. Nothing here checks that
     * detailAmount equals unitPrice times num, for example that 2 × 10.00 gives 20.00.
     */
    @CheckConvert(keys = {"unitPrice", "price", "fpjydj", "dj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnPrice"})
    private BigDecimal unitPrice;
    @CheckConvert(keys = {"num", "fpjysl", "sl"})
    @RecognitionConvert(keys = {"quantity", "num", "Quantity"})
    private BigDecimal num;
    /**
     * Both taxrate and taxRate appear in the check list, and the two spellings differ only in
     * case.
     */
    @CheckConvert(keys = {"taxRate", "taxrate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;
    @CheckConvert(keys = {"unit", "dw", "jldw"})
    @RecognitionConvert(keys = {"unit", "MeaUnits"})
    private String unit;
    @CheckConvert(keys = {"detailAmount", "je"})
    @RecognitionConvert(keys = {"total", "detailAmount", "Amount"})
    private BigDecimal detailAmount;
    /**
     * taxAmount is stored as set. Nothing derives it from detailAmount × taxRate or checks it
     * against them.
     */
    @CheckConvert(keys = {"taxAmount", "se"})
    @RecognitionConvert(keys = {"tax", "taxAmount", "ComTaxAm"})
    private BigDecimal taxAmount;

    /**
     * discountType and the three strings after zeroTaxRateFlag have no key annotation, and they
     * stay null until their setters are called.
     */
    private String discountType;
    /**
     * This is the only field here with a check list but no recognition keys.
     */
    @CheckConvert(keys = {"zeroTaxRateFlag", "lslbs"})
    private String zeroTaxRateFlag;
    private String preferentialPolicy;
    private String vatException;
    private String versionNo;


    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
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

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getPreferentialPolicy() {
        return preferentialPolicy;
    }

    public void setPreferentialPolicy(String preferentialPolicy) {
        this.preferentialPolicy = preferentialPolicy;
    }

    public String getVatException() {
        return vatException;
    }

    public void setVatException(String vatException) {
        this.vatException = vatException;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
