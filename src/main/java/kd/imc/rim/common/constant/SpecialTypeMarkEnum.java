/*
 * Maps each specific business type of an invoice to the two-digit code stored in
 * rim_invoice.special_type_mark, numbered 01 to 25 in declaration order.
 */
package kd.imc.rim.common.constant;

/**
 * 特定业务类型（rim_invoice.special_type_mark）
 */
public enum SpecialTypeMarkEnum {

    /** 成品油发票 */
    REFINED_OIL("01"),
    /** 稀土发票 */
    RARE_EARTH_ELEMENTS("02"),
    /** 机动车发票 */
    MOTOR_VEHICLE("03"),
    /** 农产品收购发票 */
    AGRICULTURAL_PRODUCTS_PURCHASE("04"),
    /** 石脑油发票 */
    NAPHTHA("05"),
    /** 卷烟发票 */
    CIGARETTE("06"),
    /** 建筑服务发票 */
    CONSTRUCTION_SERVICE("07"),
    /** 货物运输服务发票 */
    FREIGHT_SERVICE("08"),
    /** 不动产销售服务发票 */
    REAL_ESTATE_SALES_SERVICE("09"),
    /** 不动产经营租赁服务 */
    REAL_ESTATE_MANAGEMENT_LEASING_SERVICE("10"),
    /** 代收车船税发票 */
    VEHICLE_AND_VESSEL_TAX_COLLECTION("11"),
    /** 旅客运输服务发票 */
    PASSENGER_TRANSPORTATION_SERVICE("12"),
    /** 自产农产品销售发票 */
    SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES("13"),
    /** 通行费发票 */
    TOLL_FEE("14"),
    /** 医疗服务（住院）发票 */
    INPATIENT_MEDICAL_SERVICE("15"),
    /** 医疗服务（门诊）发票 */
    OUTPATIENT_MEDICAL_SERVICE("16"),
    /** 拖拉机和联合收割机发票 */
    TRACTOR_AND_COMBINE_HARVESTER("17"),
    /** 二手车发票 */
    USERED_CAR("18"),
    /** 光伏收购发票 */
    PHOTOVOLTAIC_ACQUISITION("19"),
    /** 出口发票 */
    EXPORT("20"),
    /** 农产品发票 */
    AGRICULTURAL_PRODUCTS("21"),
    /** 稀土矿产品发票 */
    RARE_EARTH_MINERAL_PRODUCTS("22"),
    /** 稀土产成品发票 */
    RARE_EARTH_PRODUCTS("23"),
    /** 正常开具 */
    NORMAL_ISSUANCE("24"),
    /** 反向开具 */
    REVERSE_ISSUANCE("25");

    /**
     * Codes keep their leading zero, so compare them as strings: "03" is not equal to "3".
     */
    private final String code;

    SpecialTypeMarkEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the stored code, for example "03" for MOTOR_VEHICLE and "25" for REVERSE_ISSUANCE.
     */
    public String getCode() {
        return code;
    }
}
