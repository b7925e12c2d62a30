/*
 * Holds four title-to-code maps: one for the invoice sheet and one for each kind of detail sheet.
 * All four are built once at class load by of, which the other export constant classes of this
 * package also use to build their own maps.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Column titles of the tax bureau's full invoice export and the field codes they are read into.
 * A key may list several titles separated by commas (older and newer exports).
 */
public class TaxExcelResolverConstant {

    private static final Map<String, String> INVOICE = of("序号", "xh", "发票代码", "invoiceCode", "发票号码", "invoiceNo",
            "数电发票号码,数电票号码", "eleInvoiceNo", "销方识别号,销售方纳税人识别号", "salerTaxNo", "销方名称,销售方纳税人名称", "salerName",
            "购方识别号,购买方纳税人识别号", "buyerTaxNo", "购买方名称,购方名称,购买方纳税人名称", "buyerName", "开票日期", "invoiceDate",
            "金额", "invoiceAmount", "税额", "totalTaxAmount", "价税合计", "totalAmount", "发票来源", "invoiceSource",
            "发票票种,票种", "invoiceType", "发票状态", "invoiceStatus", "发票风险等级", "invoiceRiskLevel", "开票人", "drawer",
            "备注", "remark");

    /**
     * The same title can read into a different code per sheet: 金额 is invoiceAmount on the invoice
     * sheet and detailAmount here.
     */
    private static final Map<String, String> ITEM = of("序号", "xh", "发票代码", "invoiceCode", "发票号码", "invoiceNo",
            "数电发票号码,数电票号码", "eleInvoiceNo", "税收分类编码", "goodsCode", "货物或应税劳务名称,货物或应税劳务、服务名称", "goodsName",
            "规格型号", "specModel", "单位", "unit", "数量", "num", "单价", "unitPrice", "金额", "detailAmount", "税率,税率/征收率",
            "taxRate", "税额", "taxAmount");

    /**
     * This map has no 序号 column, so its rows carry only code, number and electronic number to
     * identify their invoice.
     */
    private static final Map<String, String> AIR_TRAIN_ITEM = of("发票代码", "invoiceCode", "发票号码", "invoiceNo",
            "数电发票号码,数电票号码", "eleInvoiceNo", "出行人,旅客姓名", "passengerName", "有效身份证件号,身份证号", "customerIdentityNum",
            "出发地,出发站", "placeOfDeparture", "到达地,到达站", "destination", "出行日期,乘车日期", "travelDate", "车次,航班号", "trainNum",
            "等级,座位等级", "seatGrade");

    private static final Map<String, String> MOTOR_ITEM = of("发票代码", "invoiceCode", "发票号码", "invoiceNo",
            "数电发票号码,数电票号码", "eleInvoiceNo", "车辆类型", "vehicleType", "厂牌型号", "brandModel", "产地", "producingArea",
            "车辆识别代号/车架号码,车辆识别代号,车架号", "vehicleNo", "发动机号码", "engineNo", "登记证号", "registrationNo");

    public static Map<String, String> getInvoiceResolver() {
        return INVOICE;
    }

    public static Map<String, String> getInvoiceResolverItem() {
        return ITEM;
    }

    public static Map<String, String> getResolverAirItem() {
        return AIR_TRAIN_ITEM;
    }

    public static Map<String, String> getResolverMotoItem() {
        return MOTOR_ITEM;
    }

    /** An unmodifiable map, in the given order, of title and code pairs. */
    static Map<String, String> of(String... titleAndCode) {
        // Sized to the argument count, which is twice the number of pairs, so the map never
        // resizes; the linked map keeps the caller's column order.
        Map<String, String> map = new LinkedHashMap<>(titleAndCode.length);
        // Arguments come in title, code order. An odd count throws ArrayIndexOutOfBoundsException
        // at the last title, and a repeated title keeps its first position but takes the later
        // code.
        for (int i = 0; i < titleAndCode.length; i += 2) {
            map.put(titleAndCode[i], titleAndCode[i + 1]);
        }
        // Callers cannot change the shared maps: put on them throws UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }
}
