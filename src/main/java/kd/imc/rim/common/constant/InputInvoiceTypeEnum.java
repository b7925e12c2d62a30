/*
 * Resolves an invoice type between its stored id, its invoice cloud code, its Leqi code, its
 * detail entity and its conversion model class, and answers which business groups a type falls in.
 * Every public method first turns its input into a constant, by id through getByCode or by text
 * through getByAwsType, each a linear scan of values(). On null, blank or unknown input the
 * methods return null or false, except getAwsTypeByLqType, which hands the input back. Groups are
 * private sets and arrays built once at class load; the getters exposing them return new arrays,
 * so callers cannot alter a group.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaReceipt;

/**
 * 进项发票类型
 * <p>
 * Each type has its id (the invoice_type basedata id stored on rim_invoice), the invoice cloud's
 * type code (a numeric string), the Leqi type code (null when the channel has none), the name of
 * its detail entity, and, for the types that have one, the model class used for field conversion.
 */
public enum InputInvoiceTypeEnum {

    /** 增值税专用发票 */
    SPECIAL_PAPER(961643890572124160L, "4", "01", "rim_inv_special", null),
    /** 增值税普通发票 */
    ORDINARY_PAPER(961631699307823104L, "3", "04", "rim_inv_ordinary", null),
    /** 增值税电子专用发票 */
    SPECIAL_ELECTRON(961633313721380864L, "20", "08", "rim_inv_special", null),
    /** 增值税电子普通发票 */
    ORDINARY_ELECTRON(961637552731922432L, "1", "10", "rim_inv_ordinary", null),
    /** 增值税普通发票（卷票） */
    ORDINARY_ROLL(961633023818018816L, "5", "11", "rim_inv_ordinary", null),
    /** 通行费电子普通发票 */
    TOLL_ELECTRON(961644712125480960L, "15", "14", "rim_inv_toll", null),
    /** 机动车销售统一发票 */
    MOTOR_INVOICE(961638465680564224L, "12", "03", "rim_inv_motor", null),
    /** 二手车销售统一发票 */
    USEDCAR_INVOICE(961649387871981568L, "13", "15", "rim_inv_used_car", null),
    /** 数电票（增值税专用发票） */
    ELECTRIC_SPECIAL(961632080587464704L, "26", "81", "rim_inv_electric", null),
    /** 数电票（普通发票） */
    ELECTRIC_ORDINARY(961649897839816704L, "27", "82", "rim_inv_electric", null),
    /** 数电票（航空运输电子客票行程单） */
    AIR_ELE_INVOICE(961632177323827200L, "28", "61", "rim_inv_air_ele", null),
    /** 数电票（铁路电子客票） */
    TRAIN_ELE_INVOICE(961631745460449280L, "29", "51", "rim_inv_train_ele", null),
    /** 数电票（机动车销售统一发票） */
    MOTOR_ELE_INVOICE(961637782378754048L, "30", "83", "rim_inv_motor_ele", null),
    /** 数电票（二手车销售统一发票） */
    USEDCAR_ELE_INVOICE(961649585250938880L, "31", "84", "rim_inv_used_car_ele", null),
    /** 数电票（通行费），乐企按数电普票查验 */
    TOLL_ELE_INVOICE(961634685201444864L, "32", "82", "rim_inv_electric", null),
    /** 通用机打发票（纸质） */
    GENERAL_PAPER(961644745866588160L, "10", null, "rim_inv_general", null),
    /** 通用机打发票（电子） */
    GENERAL_ELECTRON(961649023029723136L, "2", null, "rim_inv_general", null),
    /** 火车票 */
    TRAIN_INVOICE(961640926684439552L, "7", null, "rim_inv_train", null),
    /** 航空运输电子客票行程单 */
    AIR_INVOICE(961641064953820160L, "11", null, "rim_inv_air", null),
    /** 客运汽车票 */
    TRANSPORT_INVOICE(961642651029877760L, "14", null, "rim_inv_transport", null),
    /** 船票 */
    BOAT_INVOICE(961642939052733440L, "17", null, "rim_inv_transport", null),
    /** 出租车票 */
    TAXI_INVOICE(961649710929838080L, "8", null, "rim_inv_taxi", null),
    /** 定额发票 */
    QUOTA_INVOICE(961633625728610304L, "9", null, "rim_inv_quota", null),
    /** 过路过桥费发票 */
    ROAD_BRIDGE(961636612698779648L, "16", null, "rim_inv_general", null),
    /** 完税证明 */
    TAX_PROOF(961633428983336960L, "19", null, "rim_inv_tax_proof", null),
    /** 其他发票 */
    OTHER_INVOICE(961649855903485952L, "18", null, "rim_inv_other", OtherInvoice.class),
    /** 火车票退票凭证 */
    TRAIN_REFUND(961647464221609984L, "23", null, "rim_inv_train_refund", null),
    /** 财政票据 */
    FINANCIAL_INVOICE(961648707504869376L, "22", null, "rim_inv_financial", null),
    /** 海外发票 */
    OVERSEA_INVOICE(961646382354518016L, "24", null, "rim_inv_oversea", OverSeaInvoice.class),
    /** 海外收据 */
    OVERSEA_RECEIPT(961642723639541760L, "25", null, "rim_inv_oversea", OverseaReceipt.class),
    /** 海关进口增值税专用缴款书 */
    HGJKS(961638741545934848L, "21", null, "rim_inv_custom", null),
    /** 代扣代缴完税凭证 */
    WITHHOLDING(961636325603692544L, "47", null, "rim_inv_withholding", null);

    /** 增值税发票（可查验、可入账的税票） */
    private static final Set<InputInvoiceTypeEnum> VAT_TYPES = EnumSet.of(SPECIAL_PAPER, ORDINARY_PAPER,
            SPECIAL_ELECTRON, ORDINARY_ELECTRON, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, USEDCAR_INVOICE,
            ELECTRIC_SPECIAL, ELECTRIC_ORDINARY, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE, MOTOR_ELE_INVOICE,
            USEDCAR_ELE_INVOICE, TOLL_ELE_INVOICE);

    /** 需要查验的类型 */
    private static final Set<InputInvoiceTypeEnum> NEED_CHECK_TYPES = VAT_TYPES;

    /** 数电票：无发票代码、20位号码，查验金额取价税合计 */
    private static final Set<InputInvoiceTypeEnum> ELE_TYPES = EnumSet.of(ELECTRIC_SPECIAL, ELECTRIC_ORDINARY,
            AIR_ELE_INVOICE, TRAIN_ELE_INVOICE, MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE, TOLL_ELE_INVOICE);

    /** 电子形式的票据（其余为纸质） */
    private static final Set<InputInvoiceTypeEnum> ELECTRIC_TYPES = EnumSet.of(SPECIAL_ELECTRON, ORDINARY_ELECTRON,
            TOLL_ELECTRON, GENERAL_ELECTRON, ELECTRIC_SPECIAL, ELECTRIC_ORDINARY, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE,
            MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE, TOLL_ELE_INVOICE);

    /** 可勾选抵扣的类型，顺序即统计表的行序 */
    private static final InputInvoiceTypeEnum[] DEDUCTION_TYPES = { SPECIAL_PAPER, SPECIAL_ELECTRON,
            ELECTRIC_SPECIAL, MOTOR_INVOICE, MOTOR_ELE_INVOICE, TOLL_ELECTRON, TOLL_ELE_INVOICE, HGJKS, WITHHOLDING };

    /** 旅客运输服务可计算抵扣的类型 */
    private static final InputInvoiceTypeEnum[] TRANSPORT_TYPES = { ORDINARY_ELECTRON, ELECTRIC_ORDINARY,
            TRAIN_INVOICE, AIR_INVOICE, TRANSPORT_INVOICE, BOAT_INVOICE, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE };

    /** 带货物明细、可参与单票匹配的类型 */
    private static final InputInvoiceTypeEnum[] BILL_MATCH_TYPES = { SPECIAL_PAPER, ORDINARY_PAPER, SPECIAL_ELECTRON,
            ORDINARY_ELECTRON, ORDINARY_ROLL, ELECTRIC_SPECIAL, ELECTRIC_ORDINARY };

    /** 纸质票可带数电票号码（数电纸质发票） */
    private static final Set<InputInvoiceTypeEnum> ETAX_NO_TYPES = EnumSet.of(SPECIAL_PAPER, ORDINARY_PAPER,
            MOTOR_INVOICE, USEDCAR_INVOICE);

    /** 需要按明细做发票分类（电信、保教费）的类型 */
    private static final Set<InputInvoiceTypeEnum> CLASS_TYPES = EnumSet.of(FINANCIAL_INVOICE, ORDINARY_ELECTRON,
            ORDINARY_PAPER, GENERAL_ELECTRON, ELECTRIC_ORDINARY, SPECIAL_ELECTRON, SPECIAL_PAPER, TOLL_ELECTRON,
            ELECTRIC_SPECIAL);

    /** 金额带币别的类型 */
    private static final Set<InputInvoiceTypeEnum> CURRENCY_TYPES = EnumSet.of(OVERSEA_INVOICE, OVERSEA_RECEIPT);

    /**
     * The type's basedata id; getByCode matches on it, so ids must stay distinct across constants.
     */
    private final Long code;

    /**
     * Non-null in every constant, which lets getByAwsType call equals on it directly.
     */
    private final String awsType;

    /**
     * Null for types the Leqi channel does not handle; one code can serve several types, as
     * ELECTRIC_ORDINARY and TOLL_ELE_INVOICE share 82.
     */
    private final String lqType;

    /**
     * Entity names repeat across types (ELECTRIC_SPECIAL, ELECTRIC_ORDINARY and TOLL_ELE_INVOICE
     * all use rim_inv_electric), so an entity does not identify a type.
     */
    private final String entity;

    /**
     * Set only on OTHER_INVOICE, OVERSEA_INVOICE and OVERSEA_RECEIPT; null everywhere else.
     */
    private final Class<?> clazz;

    InputInvoiceTypeEnum(Long code, String awsType, String lqType, String entity, Class<?> clazz) {
        this.code = code;
        this.awsType = awsType;
        this.lqType = lqType;
        this.entity = entity;
        this.clazz = clazz;
    }

    public Long getCode() {
        return code;
    }

    public String getAwsType() {
        return awsType;
    }

    /**
     * A null id returns at once; otherwise constants are tried in declaration order and an id
     * matching none gives null.
     */
    private static InputInvoiceTypeEnum getByCode(Long code) {
        if (code == null) {
            return null;
        }
        for (InputInvoiceTypeEnum type : values()) {
            // equals is needed: the ids lie outside the cached Long range, so == would compare two
            // distinct boxes and miss.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The cloud's type code, or the id given as text, both give the same type.
     */
    private static InputInvoiceTypeEnum getByAwsType(String awsType) {
        if (StringUtils.isBlank(awsType)) {
            return null;
        }
        // Trimming lets padded text such as " 4 " still find SPECIAL_PAPER.
        String value = awsType.trim();
        for (InputInvoiceTypeEnum type : values()) {
            if (type.awsType.equals(value)) {
                return type;
            }
        }
        // The second pass reads the text as an id, so "961643890572124160" also gives
        // SPECIAL_PAPER; cloud codes are short numbers and never equal an 18-digit id, so the
        // passes cannot disagree.
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.toString().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * An unknown id belongs to no group, so the answer is false rather than an exception.
     */
    private static boolean in(Set<InputInvoiceTypeEnum> set, Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type != null && set.contains(type);
    }

    /**
     * Array groups are compared by id directly, without getByCode; a null id gives false.
     */
    private static boolean in(InputInvoiceTypeEnum[] types, Long code) {
        if (code == null) {
            return false;
        }
        for (InputInvoiceTypeEnum type : types) {
            if (type.code.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the array order, which for DEDUCTION_TYPES is the statistics row order.
     */
    private static Long[] codes(InputInvoiceTypeEnum[] types) {
        Long[] result = new Long[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = types[i].code;
        }
        return result;
    }

    /**
     * EnumSet iterates in declaration order, so ids come out in the order the constants are
     * listed, not the order given to EnumSet.of.
     */
    private static Long[] codes(Set<InputInvoiceTypeEnum> types) {
        List<Long> result = new ArrayList<>(types.size());
        for (InputInvoiceTypeEnum type : types) {
            result.add(type.code);
        }
        return result.toArray(new Long[0]);
    }

    /**
     * Null for an unknown or empty type.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        // Accepts the cloud code or the id as text; "4" gives SPECIAL_PAPER's id.
        InputInvoiceTypeEnum type = getByAwsType(awsType);
        return type == null ? null : type.code;
    }

    /**
     * Inverse of getInvoiceTypeByAwsType for known ids; null for null or unknown ids.
     */
    public static String getAwsType(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type == null ? null : type.awsType;
    }

    /**
     * 明细实体标识，未知类型为 null
     */
    public static String getEntity(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type == null ? null : type.entity;
    }

    /**
     * The model class whose annotated fields drive the conversion of this type, or null when the
     * type has none.
     */
    @SuppressWarnings("rawtypes")
    public static Class getClazzByCode(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type == null ? null : type.clazz;
    }

    /**
     * 乐企发票类型（fplx），入参为发票云类型或类型id的文本；不支持的类型为 null
     */
    public static String getLqInvoiceType(String awsType) {
        // Blank text, text matching no type, and types without a Leqi code all give null; "26"
        // gives "81".
        InputInvoiceTypeEnum type = getByAwsType(awsType);
        return type == null ? null : type.lqType;
    }

    /**
     * Same answer as the text form but looked up by id; HGJKS gives null since it has no Leqi
     * code.
     */
    public static String getLqInvoiceType(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type == null ? null : type.lqType;
    }

    /**
     * 带数电票号码的纸质票在乐企的类型：专票 85、普票 86、机动车 87、二手车 88；其余为 null
     */
    public static String getLqEtaxInvoiceType(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        // The null check must come before the switch, since switching on a null enum throws
        // NullPointerException.
        if (type == null) {
            return null;
        }
        // The cases match ETAX_NO_TYPES; a type added to that set needs its own case here or it
        // gets null.
        switch (type) {
            case SPECIAL_PAPER:
                return "85";
            case ORDINARY_PAPER:
                return "86";
            case MOTOR_INVOICE:
                return "87";
            case USEDCAR_INVOICE:
                return "88";
            default:
                return null;
        }
    }

    /**
     * 乐企类型转发票云类型。Where two types share a Leqi code the first listed wins (82 gives
     * ELECTRIC_ORDINARY). Codes with no type, such as the electric-paper codes 85 to 88, are
     * returned unchanged so that callers can still tell them apart.
     */
    public static String getAwsTypeByLqType(String lqType) {
        // Blank input is handed back as is, so null stays null and an empty string stays empty.
        if (StringUtils.isBlank(lqType)) {
            return lqType;
        }
        for (InputInvoiceTypeEnum type : values()) {
            // The argument is non-null here and sits on the left, so types whose lqType is null
            // cause no exception; "04" gives "3".
            if (lqType.equals(type.lqType)) {
                return type.awsType;
            }
        }
        return lqType;
    }

    /**
     * VAT_TYPES leaves out HGJKS and WITHHOLDING, which canDeduction accepts, and contains
     * ordinary invoices, which canDeduction rejects.
     */
    public static boolean isVatType(Long code) {
        return in(VAT_TYPES, code);
    }

    public static Long[] getVatTypes() {
        return codes(VAT_TYPES);
    }

    /**
     * 全部可入账的税票类型
     */
    public static Long[] getTaxRecordedTypes() {
        // Returns the same ids as getVatTypes, in a new array on each call.
        return codes(VAT_TYPES);
    }

    /**
     * NEED_CHECK_TYPES is the same set as VAT_TYPES, so this answers exactly as isVatType.
     */
    public static boolean needCheck(Long code) {
        return in(NEED_CHECK_TYPES, code);
    }

    public static boolean isEleInvoice(Long code) {
        return in(ELE_TYPES, code);
    }

    /**
     * Like isEleInvoice but from cloud code or id text; "26" gives true, "4" false.
     */
    public static boolean isEleByAwsType(String awsType) {
        InputInvoiceTypeEnum type = getByAwsType(awsType);
        return type != null && ELE_TYPES.contains(type);
    }

    /**
     * 查验时以价税合计作为查验金额的类型
     */
    public static boolean needReplaceAmountType(Long code) {
        // Uses ELE_TYPES, so it answers exactly as isEleInvoice.
        return in(ELE_TYPES, code);
    }

    /**
     * Wider than isEleInvoice: also true for SPECIAL_ELECTRON, ORDINARY_ELECTRON, TOLL_ELECTRON
     * and GENERAL_ELECTRON.
     */
    public static boolean isElectricInvoice(Long code) {
        return in(ELECTRIC_TYPES, code);
    }

    /**
     * True for HGJKS and WITHHOLDING, and false for ordinary invoices such as ORDINARY_PAPER.
     */
    public static boolean canDeduction(Long code) {
        return in(DEDUCTION_TYPES, code);
    }

    public static Long[] getDeductionTypes() {
        return codes(DEDUCTION_TYPES);
    }

    /**
     * Identical to getDeductionTypes.
     */
    public static Long[] getVatDeductionTypes() {
        return codes(DEDUCTION_TYPES);
    }

    /**
     * Returns a clone, so a caller reordering it leaves the row order of the private array intact.
     */
    public static InputInvoiceTypeEnum[] getDeductionTypeEnums() {
        return DEDUCTION_TYPES.clone();
    }

    /**
     * Mixes VAT types (ORDINARY_ELECTRON, ELECTRIC_ORDINARY, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE)
     * with ticket types such as TRAIN_INVOICE and BOAT_INVOICE; special invoices are not included.
     */
    public static boolean canTransportDeduction(Long code) {
        return in(TRANSPORT_TYPES, code);
    }

    public static Long[] getTransportTypes() {
        return codes(TRANSPORT_TYPES);
    }

    /**
     * Ids in BILL_MATCH_TYPES order: paper and electronic special and ordinary invoices, the roll
     * invoice, then the two electric VAT kinds.
     */
    public static Long[] getBillMatchTypes() {
        return codes(BILL_MATCH_TYPES);
    }

    /**
     * True for exactly the four paper types that getLqEtaxInvoiceType maps to 85 to 88.
     */
    public static boolean isExistEtaxInvoiceNo(Long code) {
        return in(ETAX_NO_TYPES, code);
    }

    /**
     * Includes FINANCIAL_INVOICE and GENERAL_ELECTRON, which are not VAT types.
     */
    public static boolean needClassOfInvoice(Long code) {
        return in(CLASS_TYPES, code);
    }

    /**
     * True only for OVERSEA_INVOICE and OVERSEA_RECEIPT.
     */
    public static boolean containCurrencyId(Long code) {
        return in(CURRENCY_TYPES, code);
    }
}
