/*
 * Holds one goods or service line with the same fourteen fields and accessors as ElectricItems and
 * OrdinaryItems; only the annotations differ. Each getter returns the stored value and each setter
 * stores its argument, null included, with no checks between fields. Nine fields carry both key
 * lists, zeroTaxRateFlag only a check list, and the four remaining strings none. On some fields
 * the recognition annotation comes first and on others the check annotation.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SpecialItems {
    /**
     * The check list includes mc, which the ElectricItems list for this field does not.
     */
    @RecognitionConvert(keys = {"name", "goodsName", "NameOfTaxableGoodsOrServices"})
    @CheckConvert(keys = {"goodsName", "hwhyslwfwmc", "mc"})
    private String goodsName;
    /**
     * The check list spans two lines and holds six keys, among them both sphfwssflhbb and
     * sphfwssflhbbm. The recognition list has only TaxClassificationCode and does not include
     * goodsCode itself.
     */
    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "sphfwssflhbb", "sphfwssflhbbm", "spbm",
            "TaxClassificationCode"})
    @RecognitionConvert(keys = {"TaxClassificationCode"})
    private String goodsCode;
    /**
     * The recognition list holds both specification and Specification, so the two casings are
     * listed separately.
     */
    @CheckConvert(keys = {"specificationModel", "specModel", "specificationModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "Specification", "specModel", "specificationModel"})
    private String specModel;
    @CheckConvert(keys = {"unitPrice", "price", "fpjydj", "dj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnitPriceOfGoodsOrServices"})
    private BigDecimal unitPrice;
    /**
     * num is not derived from detailAmount and unitPrice. Any of the three may be null while the
     * others are set.
     */
    @RecognitionConvert(keys = {"quantity", "num", "QuantityOfGoodsOrServices"})
    @CheckConvert(keys = {"num", "fpjysl", "sl"})
    private BigDecimal num;
    @CheckConvert(keys = {"taxRate", "taxrate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;
    /**
     * The recognition keys name only UnitOfGoodsOrServices and not unit, whereas OrdinaryItems and
     * ElectricItems also list unit.
     */
    @CheckConvert(keys = {"unit", "dw", "jldw"})
    @RecognitionConvert(keys = {"UnitOfGoodsOrServices"})
    private String unit;
    @RecognitionConvert(keys = {"total", "detailAmount", "AmountExcludingTax"})
    @CheckConvert(keys = {"detailAmount", "je"})
    private BigDecimal detailAmount;
    /**
     * taxAmount is stored as set. Nothing here computes it from detailAmount and taxRate or
     * compares them.
     */
    @RecognitionConvert(keys = {"tax", "taxAmount", "TaxAmount"})
    @CheckConvert(keys = {"taxAmount", "se"})
    private BigDecimal taxAmount;
    /**
     * discountType and the three strings after zeroTaxRateFlag have no key annotation, and they
     * stay null until their setters are called.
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
