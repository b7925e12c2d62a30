/*
 * Maps tax-disk invoice type codes (fplx) to and from InputInvoiceTypeEnum constants, one code per
 * input type. Both lookups scan values() in declaration order and return null when nothing
 * matches, so an input type absent here, such as MOTOR_ELE_INVOICE, has no tax-disk code.
 */
package kd.imc.rim.common.constant;

/**
 * 税盘（航信）发票类型：税盘接口的 fplx 与进项发票类型的对应
 */
public enum HolytaxInvoiceTypeEnum {

    SPECIAL_PAPER("01", InputInvoiceTypeEnum.SPECIAL_PAPER),
    MOTOR_INVOICE("03", InputInvoiceTypeEnum.MOTOR_INVOICE),
    ORDINARY_PAPER("04", InputInvoiceTypeEnum.ORDINARY_PAPER),
    SPECIAL_ELECTRON("08", InputInvoiceTypeEnum.SPECIAL_ELECTRON),
    ORDINARY_ELECTRON("10", InputInvoiceTypeEnum.ORDINARY_ELECTRON),
    ORDINARY_ROLL("11", InputInvoiceTypeEnum.ORDINARY_ROLL),
    TOLL_ELECTRON("14", InputInvoiceTypeEnum.TOLL_ELECTRON),
    USEDCAR_INVOICE("15", InputInvoiceTypeEnum.USEDCAR_INVOICE),
    HGJKS("17", InputInvoiceTypeEnum.HGJKS),
    TRAIN_ELE_INVOICE("51", InputInvoiceTypeEnum.TRAIN_ELE_INVOICE),
    AIR_ELE_INVOICE("61", InputInvoiceTypeEnum.AIR_ELE_INVOICE),
    ELECTRIC_SPECIAL("81", InputInvoiceTypeEnum.ELECTRIC_SPECIAL),
    ELECTRIC_ORDINARY("82", InputInvoiceTypeEnum.ELECTRIC_ORDINARY);

    private final String code;

    private final InputInvoiceTypeEnum invoiceType;

    HolytaxInvoiceTypeEnum(String code, InputInvoiceTypeEnum invoiceType) {
        this.code = code;
        this.invoiceType = invoiceType;
    }

    public String getCode() {
        return code;
    }

    /**
     * 进项发票类型id转税盘类型，不支持的类型为 null
     */
    public static String getHolytaxType(Long invoiceType) {
        if (invoiceType == null) {
            return null;
        }
        for (HolytaxInvoiceTypeEnum type : values()) {
            // Long ids need equals: they lie beyond the cached Long range, so == would miss.
            if (type.invoiceType.getCode().equals(invoiceType)) {
                return type.code;
            }
        }
        return null;
    }

    /**
     * Turns cloud code or id text into an id first: "20" gives SPECIAL_ELECTRON's id, then "08";
     * unknown text becomes null and so returns null.
     */
    public static String getHolytaxTypeByAwsType(String awsType) {
        return getHolytaxType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
    }

    /**
     * 税盘类型转进项发票类型id，未知类型为 null
     */
    public static Long getInvoiceTypeByHolytaxType(String holytaxType) {
        for (HolytaxInvoiceTypeEnum type : values()) {
            // A null holytaxType only makes equals false for every entry, so it yields null, not
            // an exception.
            if (type.code.equals(holytaxType)) {
                return type.invoiceType.getCode();
            }
        }
        return null;
    }
}
