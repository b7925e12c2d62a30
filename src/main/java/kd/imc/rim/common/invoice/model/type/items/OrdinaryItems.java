/*
 * Holds one taxable goods or service line with the same fourteen fields and accessors as
 * ElectricItems and SpecialItems; only the key lists differ. Getters and setters store and return
 * values unchanged, null included, with no checks between fields. Nine fields have both key lists,
 * zeroTaxRateFlag has only a check list, and the four remaining strings have none.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class OrdinaryItems {
    /**
     * The recognition list uses long capitalized names for this type, such as
     * NameOfTaxableGoodsOrServices, where ElectricItems uses ItemName. The check list adds mc.
     */
    @CheckConvert(keys = {"goodsName", "mc", "hwhyslwfwmc"})
    @RecognitionConvert(keys = {"goodsName", "name", "NameOfTaxableGoodsOrServices"})
    private String goodsName;
    /**
     * The recognition list here includes goodsCode along with TaxClassificationCode, whereas
     * SpecialItems lists only the latter.
     */
    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "spbm", "sphfwssflhbbm", "TaxClassificationCode"})
    @RecognitionConvert(keys = {"TaxClassificationCode", "goodsCode"})
    private String goodsCode;
    /**
     * The recognition list has no specificationModel key, unlike the lists for this field in
     * ElectricItems and SpecialItems.
     */
    @CheckConvert(keys = {"specificationModel", "specModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "specModel"})
    private String specModel;
    @CheckConvert(keys = {"unitPrice", "dj", "fpjydj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnitPriceOfGoodsOrServices"})
    private BigDecimal unitPrice;
    @CheckConvert(keys = {"num", "sl", "fpjysl"})
    @RecognitionConvert(keys = {"quantity", "num", "QuantityOfGoodsOrServices"})
    private BigDecimal num;
    /**
     * The check list has only taxRate and slv, without the lower-case taxrate that ElectricItems
     * and SpecialItems list.
     */
    @CheckConvert(keys = {"taxRate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;
    @CheckConvert(keys = {"unit", "jldw", "dw"})
    @RecognitionConvert(keys = {"UnitOfGoodsOrServices", "unit"})
    private String unit;
    /**
     * detailAmount and taxAmount are stored separately. Nothing here sums them or checks taxAmount
     * against detailAmount × taxRate, so a line of 100.00 at 0.13 keeps whatever tax value was
     * set.
     */
    @CheckConvert(keys = {"detailAmount", "je"})
    @RecognitionConvert(keys = {"total", "detailAmount", "AmountExcludingTax"})
    private BigDecimal detailAmount;
    @CheckConvert(keys = {"taxAmount", "se"})
    @RecognitionConvert(keys = {"tax", "taxAmount", "TaxAmount"})
    private BigDecimal taxAmount;
    /**
     * discountType, preferentialPolicy, vatException and versionNo have no key annotation, and
     * they stay null until their setters are called.
     */
    private String discountType;
    /**
     * This field has a check list only, with no recognition keys.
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

    /**
     * Returns the stored string as set, and no mapping to a boolean or code is done here.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
