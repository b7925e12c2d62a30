/*
 * Computes a percentage match degree between a set of invoices and a set of inbound-stock records,
 * and writes it into a result JSON object together with the summed quantities and amounts.
 * realTimeMatch first reduces each side to totals through processInvoicesOrInstock, which walks
 * every item of every record and parses numbers with safeParseBigDecimal. It then compares amount,
 * quantity and unit price according to the tolerance map returned for the match rule.
 * computeMatchDegree turns one pair of totals into a score from 0 to 100, and computeTolerance
 * measures how many tolerance units the two totals are apart. The class keeps no state besides its
 * logger.
 */
package kd.imc.rim.common.billmatch.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.tuple.Pair;

public class BillMatchDegreeUtil {
    private static Log logger = LogFactory.getLog(BillMatchDegreeUtil.class);

    /**
     * Mutable accumulator filled by processInvoicesOrInstock. Every total starts at zero, so an
     * empty input yields zeros rather than nulls. totalUnitPrice stays zero unless the unit-price
     * rule is present and the summed quantity is non-zero.
     */
    public static class InvoiceStats {
        // 总行数（所有items的行数总和）
        int itemCount;

        // 总数量（所有items的num总和）
        public BigDecimal totalQuantity = BigDecimal.ZERO;

        // 总金额（所有items的明细金额总和）
        public BigDecimal totalDetailAmount = BigDecimal.ZERO;

        // 单价（总金额除以总数量）
        public BigDecimal totalUnitPrice = BigDecimal.ZERO;
    }
    /**
     * 实时计算匹配度
     *
     * @param invoicesData 发票数据
     * @param instockData  入库数据
     * @param data         数据
     * @param matchRule    匹配规则
     * @param autoMatch    自动匹配
     */
    public static void realTimeMatch(JSONArray invoicesData, JSONArray instockData, JSONObject data, DynamicObject matchRule, boolean autoMatch) {
        // The keys checked below are invoice_amount, num and unit_price, and the right side of
        // each pair is the tolerance. The map's size picks the branch: more than one key compares
        // several dimensions, exactly one key scores that dimension directly, and an empty map
        // leaves the degree at zero.
        Map<String, Pair<String, BigDecimal>> gettolerance = BillMatchRuleUtil.getTolerance(matchRule);
        BigDecimal finalMatchDegree = BigDecimal.ZERO;
        // Largest tolerance ratio seen so far in auto mode, so the dimension whose difference is
        // the largest multiple of its own tolerance decides the degree. It is set to null after an
        // exact match under zero tolerance, and the num and unit_price ratio branches then skip
        // themselves because of their null check.
        BigDecimal toleranceValMax= BigDecimal.ZERO;
        //处理获取发票相关数据
        InvoiceStats invoiceStats = processInvoicesOrInstock(invoicesData, gettolerance,"detailAmount");
        //处理获取入库相关数据
        InvoiceStats instockStats = processInvoicesOrInstock(instockData, gettolerance,"amount");
        BigDecimal invoiceQuantity = invoiceStats.totalQuantity;
        BigDecimal instockQuantity = instockStats.totalQuantity;
        BigDecimal invoiceAmount = invoiceStats.totalDetailAmount;
        BigDecimal instockAmount = instockStats.totalDetailAmount;
        BigDecimal invoiceUnitPrice= invoiceStats.totalUnitPrice;
        BigDecimal instockUnitPrice=instockStats.totalUnitPrice;
        // Order matters: amount, then quantity, then unit price, and in auto mode a later
        // dimension wins a tie because the comparison is <=. Example: amount 1000 vs 990 with
        // tolerance 20 gives ratio 0.5, and quantity 10 vs 8 with tolerance 1 gives ratio 2, so
        // the quantity score 80.00 replaces the amount score.
        if (gettolerance.size() > 1) {
            if (gettolerance.containsKey("invoice_amount")) {
                if (autoMatch) {
                    Pair<String, BigDecimal> amountTolerance = gettolerance.get("invoice_amount");
                    BigDecimal toleranceVal = amountTolerance.getRight();
                    // Only a strictly positive tolerance is divided by; a zero or negative
                    // tolerance falls through to the exact-equality branch.
                    if (BigDecimal.ZERO.compareTo(toleranceVal) < 0) { // 容差大于0时，计算容差
                        BigDecimal computeToleranceVal = computeTolerance(invoiceAmount, instockAmount, toleranceVal);
                        // toleranceValMax is still zero at this point, so any non-negative ratio
                        // qualifies and amount becomes the first candidate.
                        if  ( toleranceValMax.compareTo(computeToleranceVal) <= 0) {
                            finalMatchDegree = computeMatchDegree(invoiceAmount, instockAmount, "invoice_amount");
                            toleranceValMax = computeToleranceVal;
                        }
                    } // 否则等于0时，直接判断相减之后是否为0
                    else {
                        BigDecimal absoluteDifference = invoiceAmount.subtract(instockAmount).abs();
                        // Exact equality scores a full 100, while unequal totals under zero
                        // tolerance leave the previous degree untouched.
                        if (BigDecimal.ZERO.compareTo(absoluteDifference) == 0) {
                            finalMatchDegree = new BigDecimal("100");
                            toleranceValMax = null;
                        }
                    }
                } // 取最大匹配度
                else {
                    // Outside auto mode the tolerance value is ignored and the highest score
                    // across the checked dimensions is kept.
                    BigDecimal countMatchDegree = computeMatchDegree(invoiceAmount, instockAmount, "invoice_amount");
                    if (countMatchDegree.compareTo(finalMatchDegree)>0) {
                        finalMatchDegree=countMatchDegree;
                    }
                }
            }
            if (gettolerance.containsKey("num")) {
                if (autoMatch) {
                    Pair<String, BigDecimal> amountTolerance = gettolerance.get("num");
                    BigDecimal toleranceVal = amountTolerance.getRight();
                    if (BigDecimal.ZERO.compareTo(toleranceVal) < 0) { // 容差大于0时，计算容差
                        BigDecimal computeToleranceVal = computeTolerance(invoiceQuantity, instockQuantity, toleranceVal);
                        //存在计算容差的同时，且上次计算出来的容差存在，这次计算的容差大于等于上次计算的容差，则计算匹配度
                        if (toleranceValMax!=null &&  toleranceValMax.compareTo(computeToleranceVal) <= 0) {
                            finalMatchDegree = computeMatchDegree(invoiceQuantity, instockQuantity, "num");
                            toleranceValMax = computeToleranceVal;
                        }
                    } // 否则等于0时，直接判断相减之后是否为0
                    else {
                        BigDecimal absoluteDifference = invoiceQuantity.subtract(instockQuantity).abs();
                        if (BigDecimal.ZERO.compareTo(absoluteDifference) == 0) {
                            finalMatchDegree = new BigDecimal("100");
                            toleranceValMax = null;
                        }
                    }
                } // 取最大匹配度
                else {
                    BigDecimal countMatchDegree = computeMatchDegree(invoiceQuantity, instockQuantity, "num");
                    if (countMatchDegree.compareTo(finalMatchDegree)>0) {
                        finalMatchDegree=countMatchDegree;
                    }
                }
            }
            // Unit prices are non-zero here whenever quantities are, because the same map
            // containing unit_price was passed to processInvoicesOrInstock.
            if (gettolerance.containsKey("unit_price")) {
                if (autoMatch) {
                    Pair<String, BigDecimal> amountTolerance = gettolerance.get("unit_price");
                    BigDecimal toleranceVal = amountTolerance.getRight();
                    if (BigDecimal.ZERO.compareTo(toleranceVal) < 0) { // 容差大于0时，计算容差
                        BigDecimal computeToleranceVal = computeTolerance(invoiceUnitPrice, instockUnitPrice, toleranceVal);
                        //存在计算容差的同时，且上次计算出来的容差存在，这次计算的容差大于等于上次计算的容差，则计算匹配度
                        if (toleranceValMax!=null &&  toleranceValMax.compareTo(computeToleranceVal) <= 0) {
                            finalMatchDegree = computeMatchDegree(invoiceUnitPrice, instockUnitPrice, "unit_price");
                        }
                    } // 否则等于0时，直接判断相减之后是否为0
                    else {
                        BigDecimal absoluteDifference = invoiceUnitPrice.subtract(instockUnitPrice).abs();
                        if (BigDecimal.ZERO.compareTo(absoluteDifference) == 0) {
                            finalMatchDegree = new BigDecimal("100");
                        }
                    }
                } // 取最大匹配度
                else {
                    BigDecimal countMatchDegree = computeMatchDegree(invoiceUnitPrice, instockUnitPrice, "unit_price");
                    if (countMatchDegree.compareTo(finalMatchDegree)>0) {
                        finalMatchDegree=countMatchDegree;
                    }
                }
            }
        }
        //当只勾选一项时，正常计算不需要再次取最大值
        else if (gettolerance.size() == 1) {
            // 获取唯一的键
            Map.Entry<String, Pair<String, BigDecimal>> entry = gettolerance.entrySet().iterator().next();
            // With a single dimension, neither the tolerance value nor autoMatch is consulted and
            // the score comes straight from the totals. Any other key leaves the degree at zero.
            String key = entry.getKey();
            if ("invoice_amount".equals(key)) {
                finalMatchDegree = computeMatchDegree(invoiceAmount, instockAmount, "invoice_amount");
            } else if ("num".equals(key)) {
                finalMatchDegree = computeMatchDegree(invoiceQuantity, instockQuantity, "num");
            } else if ("unit_price".equals(key)) {
                finalMatchDegree = computeMatchDegree(invoiceUnitPrice, instockUnitPrice, "unit_price");
            }
        }

        // Results go into the caller's object rather than being returned. matchingDegree stays 0
        // when the map is empty or when nothing qualified in auto mode.
        data.put("matchingDegree", finalMatchDegree);
        data.put("invoiceTotalNum", invoiceQuantity);
        data.put("instockTotalNum", instockQuantity);
        data.put("instockTotalAmount", instockAmount);
        data.put("invoiceTotalAmount", invoiceAmount);

    }


    /**
     * 计算匹配度
     *
     * @param invoiceValue  发票值
     * @param instockValue  入库值
     * @param percentFields 百分比字段
     * @return
     */
    private static BigDecimal computeMatchDegree(BigDecimal invoiceValue, BigDecimal instockValue, String percentFields) {
        // A zero invoice value would make the division below fail, so for the three known
        // dimensions it is rejected with a localized MsgException. With any other field name,
        // BigDecimal.divide throws ArithmeticException instead.
        if (invoiceValue.compareTo(BigDecimal.ZERO) == 0 && "invoice_amount".equals(percentFields)) {
            throw new MsgException(String.format(ResManager.loadKDString("金额为0，无法计算匹配度。", "BillMatchService_53", "imc-rim-formplugin")));
        }
        if (invoiceValue.compareTo(BigDecimal.ZERO) == 0 && "num".equals(percentFields)) {
            throw new MsgException(String.format(ResManager.loadKDString("数量为0，无法计算匹配度。", "BillMatchService_54", "imc-rim-formplugin")));
        }
        if (invoiceValue.compareTo(BigDecimal.ZERO) == 0 && "unit_price".equals(percentFields)) {
            throw new MsgException(String.format(ResManager.loadKDString("单价为0，无法计算匹配度。", "BillMatchService_55", "imc-rim-formplugin")));
        }
        BigDecimal absoluteDifference = invoiceValue.subtract(instockValue);
        // 调整精度和舍入模式
        BigDecimal ratio = absoluteDifference.divide(invoiceValue, 15, RoundingMode.HALF_UP).abs();
        BigDecimal oneMinusRatio = BigDecimal.ONE.subtract(ratio);
        BigDecimal finalMatchDegree = oneMinusRatio.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
        // 确保匹配度在合理范围内
        BigDecimal percent = new BigDecimal(100);
        // The result is bounded to the range 0 to 100, and keeps two decimal places when it falls
        // inside that range.
        if (finalMatchDegree.compareTo(percent) > 0) {
            return percent;
        } else {
            if (finalMatchDegree.compareTo(BigDecimal.ZERO) < 0) {
                return BigDecimal.ZERO;
            }
            return finalMatchDegree;
        }

    }

    /**
     * 计算容差
     *
     * @param invoiceValue
     * @param instockValue
     * @param tolerance
     * @return
     */
    private static BigDecimal computeTolerance(BigDecimal invoiceValue, BigDecimal instockValue, BigDecimal tolerance) {
        // The caller only passes a tolerance greater than zero, so this division never divides by
        // zero. Example: invoice 1000, stock 990 and tolerance 20 give 10 / 20 = 0.5, meaning the
        // gap is half the allowed tolerance.
        BigDecimal absoluteDifference = invoiceValue.subtract(instockValue).abs();
        BigDecimal ratio = absoluteDifference.divide(tolerance, 15, RoundingMode.HALF_UP);
        return ratio;
    }

    /**
     * 发票或者入库数据处理，根据列表获取数量、发票或入库商品金额、含税单价的字段值
     *
     * @param invoices    发票或入库
     * @param gettolerance  规则匹配的列表根据tolerance的key判断是获取数量还是单价
     * @param totalAmountField  明细金额字段名称
     * @return
     */
    public static InvoiceStats processInvoicesOrInstock(JSONArray invoices, Map<String, Pair<String, BigDecimal>> gettolerance,String totalAmountField) {
        InvoiceStats stats = new InvoiceStats();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Each record is expected to hold an items array, and itemCount grows by its size even
            // when item values fail to parse.
            JSONArray items = invoice.getJSONArray("items");
            //遍历item
            stats.itemCount += items.size();
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                // 累加发票num
                BigDecimal quantity = safeParseBigDecimal(CommonUtils.getJsonValue(item, String.class, "num", "quantity"));
                stats.totalQuantity = stats.totalQuantity.add(quantity);
                //累加明细金额
                BigDecimal detailAmount = safeParseBigDecimal(
                        CommonUtils.getJsonValue(item, String.class, totalAmountField, "detailAmount", "detail_amount", "amount"));
                // The amount key list starts with the caller's field name, so invoices and stock
                // records can use different primary keys while sharing the fallbacks detailAmount,
                // detail_amount and amount.
                stats.totalDetailAmount = stats.totalDetailAmount.add(detailAmount);
            }
            // Runs after each record using the running totals, so the value left after the loop is
            // the total amount over the total quantity across all records, rounded to 2 places.
            // Example: 1000 over 3 gives 333.33. A zero quantity keeps the previous value.
            if (gettolerance.containsKey("unit_price") && stats.totalQuantity.compareTo(BigDecimal.ZERO) != 0) {
                // 避免除零异常，并设置正确的舍入模式和精度
                stats.totalUnitPrice = stats.totalDetailAmount.divide(stats.totalQuantity, 2, RoundingMode.HALF_UP);
            }

        }
        return stats;
    }


    /**
     * 直接处理获取数量、明细金额的字段值
     *
     * @param invoices
     * @param totalAmountField 明细金额字段名称
     * @return
     */
    public static InvoiceStats processInvoicesOrInstock(JSONArray invoices, String totalAmountField) {
        // Same summation as the tolerance-aware overload, but it never computes totalUnitPrice,
        // which therefore stays zero.
        InvoiceStats stats = new InvoiceStats();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONArray items = invoice.getJSONArray("items");
            //遍历item
            stats.itemCount += items.size();
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                // 累加发票num
                BigDecimal quantity = safeParseBigDecimal(CommonUtils.getJsonValue(item, String.class, "num", "quantity"));
                stats.totalQuantity = stats.totalQuantity.add(quantity);
                //累加明细金额
                BigDecimal detailAmount = safeParseBigDecimal(
                        CommonUtils.getJsonValue(item, String.class, totalAmountField, "detailAmount", "detail_amount", "amount"));
                stats.totalDetailAmount = stats.totalDetailAmount.add(detailAmount);

            }
        }
        return stats;
    }

    /**
     * 安全地将字符串转换为 BigDecimal
     *
     * @param value 要转换为 BigDecimal 的字符串
     * @return 转换后的 BigDecimal 值，如果转换失败则返回 ZERO
     */
    private static BigDecimal safeParseBigDecimal(String value) {
        // Null or whitespace-only input yields zero.
        if (value == null || value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            // The value is parsed untrimmed, so leading or trailing spaces fail parsing, get
            // logged and also yield zero.
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            // 处理非法格式异常
            logger.info("数值转换错误: " + value);
            return BigDecimal.ZERO;
        }
    }

}
