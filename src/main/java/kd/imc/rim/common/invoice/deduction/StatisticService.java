/*
 * Builds and fills a per-invoice-type tally of deductible and non-deductible invoices.
 * initStatisticMap creates zeroed buckets keyed by aws type, plus the extra keys "41" and "42".
 * getStatictMapData is then called once per invoice item. It remaps the item's type through
 * agricultural and electronic-variant rules, then adds one to the count and the item's amount and
 * effective tax to the deductible or non-deductible side of that bucket. The caller's map is the
 * shared state: its JSON values are changed in place, and the map itself only gains keys in
 * initStatisticMap.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.login.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class StatisticService {

    /**
     * 初始化统计map
     */
    public static Map<String, JSONObject> initStatisticMap() {
        // LinkedHashMap keeps insertion order, so the result lists the deduction types in enum
        // order followed by "41" and "42". The 8 is only an initial capacity.
        Map<String, JSONObject> statisticMap = new LinkedHashMap<>(8);

        InputInvoiceTypeEnum[] types = InputInvoiceTypeEnum.getDeductionTypeEnums();
        // The three excluded electronic variants get no bucket of their own. getStatictMapData
        // later folds their items into the special electronic, motor and toll electronic buckets.
        for (InputInvoiceTypeEnum invoiceType : types) {
            /*--排除数电专票、电子机动车发票、电子通行费，统计时并入对应类型--*/
            if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType.getCode())
                    && !InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType.getCode())
                    && !InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType.getCode())
            ) {
                statisticMap.put(invoiceType.getAwsType(), getStatistJson(invoiceType.getAwsType()));
            }
        }

        // These two keys do not come from the enum loop. getStatictMapData routes
        // agricultural-purchase items to "41" and self-produced-sales or purchase-ticket items to
        // "42".
        statisticMap.put("41", getStatistJson("41"));
        statisticMap.put("42", getStatistJson("42"));
        return statisticMap;
    }

    /**
     * 初始化结构
     *
     * @param invoiceType
     */
    public static JSONObject getStatistJson(String invoiceType) {
        // Counts start as Integer 0 and sums as BigDecimal.ZERO, so the getInteger and
        // getBigDecimal calls in getStatictMapData read existing values when they add to them.
        JSONObject itemMap = new JSONObject();
        itemMap.put("invoiceType", invoiceType);
        itemMap.put("deductibleNum", 0);
        itemMap.put("deductibleAmount", BigDecimal.ZERO);
        itemMap.put("deductibleTax", BigDecimal.ZERO);
        itemMap.put("unDeductibleNum", 0);
        itemMap.put("unDeductibleAmount", BigDecimal.ZERO);
        itemMap.put("unDeductibleTax", BigDecimal.ZERO);

        return itemMap;
    }

    /**
     * Each remapping rule tests invoiceType as the previous rules left it, so the order of the
     * rules decides which bucket an item lands in.
     */
    public static void getStatictMapData(Map<String, JSONObject> statisticMap, JSONObject item, String invoiceType) {

        String specialTypeMark = item.getString("specialTypeMark");

        /*--自产农产品销售--*/
        if (SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode().equals(specialTypeMark) && (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType) || (InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType) && StringUtils.isNotBlank(item.getString("etaxInvoiceNo"))))) {
            invoiceType = "42";
        }

        /*--农产品采购统计--*/
        if ("1".equals(item.getString("purchaseTicket")) && "1".equals(item.getString("agricHandleStatus")) && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType().equals(invoiceType) || (InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType) && StringUtils.isBlank(item.getString("etaxInvoiceNo"))))) {
            invoiceType = "42";
        }

        // Unlike the two rules above, the purchase mark sends any of the three ordinary types to
        // "41" whatever etaxInvoiceNo holds.
        boolean isAgriculturalProductsPurchase = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)
                && (
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType().equals(invoiceType)
                        || InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType)
                        || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
        );
        /*--农产品采购统计--*/
        if (isAgriculturalProductsPurchase) {
            invoiceType = "41";
        }
        /*--使用统计map的特殊处理--*/
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)) {
            invoiceType = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType();
        }

        if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType().equals(invoiceType)) {
            invoiceType = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
        }
        if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getAwsType().equals(invoiceType)) {
            invoiceType = InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
        }

        // getOrDefault never adds to the map. A type with no bucket is counted into a fresh zeroed
        // object that is not stored.
        JSONObject itemMap = statisticMap.getOrDefault(invoiceType, getStatistJson(invoiceType));
        String deductionPurpose = item.getString("deductionPurpose");
        /*--抵扣用途 1：抵扣，2：不抵扣--*/
        if ("1".equals(deductionPurpose)) {
            itemMap.put("deductibleNum", itemMap.getInteger("deductibleNum") + 1);
            itemMap.put("deductibleAmount", itemMap.getBigDecimal("deductibleAmount").add(BigDecimalUtil.transDecimal(item.get("invoiceAmount"))));
            itemMap.put("deductibleTax", itemMap.getBigDecimal("deductibleTax").add(BigDecimalUtil.transDecimal(item.get("effectiveTaxAmount"))));
        } else if ("2".equals(deductionPurpose)) {
            itemMap.put("unDeductibleNum", itemMap.getInteger("unDeductibleNum") + 1);
            itemMap.put("unDeductibleAmount", itemMap.getBigDecimal("unDeductibleAmount").add(BigDecimalUtil.transDecimal(item.get("invoiceAmount"))));
            itemMap.put("unDeductibleTax", itemMap.getBigDecimal("unDeductibleTax").add(BigDecimalUtil.transDecimal(item.get("effectiveTaxAmount"))));
        }
    }
}
