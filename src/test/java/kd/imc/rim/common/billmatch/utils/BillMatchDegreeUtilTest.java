/*
 * Exercises BillMatchDegreeUtil.realTimeMatch. It compares invoice documents, with line amounts
 * under detailAmount, against bill documents, with amounts under amount, by a rim_bill_match_rule.
 * It writes the result into the given JSONObject as matchingDegree and instockTotalAmount. degree
 * wraps one call and returns only the degree.
 */
package kd.imc.rim.common.billmatch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;

class BillMatchDegreeUtilTest {

    /** A rule comparing amounts within 5.00, and quantities within 1 when withNum. */
    private static DynamicObject rule(boolean withNum) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_rule");
        rule.set("invoice_amount", true);
        rule.set("percent_abs_amount", "1");
        rule.set("abs_amount", new BigDecimal("5"));
        if (withNum) {
            rule.set("num", "1");
            rule.set("percent_abs_num", "1");
            rule.set("abs_num", BigDecimal.ONE);
        }
        return rule;
    }

    /** One document with one line under the given amount key. */
    private static JSONArray docs(String amountKey, String amount, String num) {
        JSONObject item = new JSONObject();
        // The keys must match what realTimeMatch reads: detailAmount for invoices, amount for
        // bills and num for both, all as BigDecimal.
        item.put(amountKey, new BigDecimal(amount));
        item.put("num", new BigDecimal(num));
        JSONObject doc = new JSONObject();
        doc.put("items", new JSONArray().fluentAdd(item));
        return new JSONArray().fluentAdd(doc);
    }

    private static BigDecimal degree(DynamicObject rule, JSONArray invoices, JSONArray bills, boolean autoMatch) {
        JSONObject data = new JSONObject();
        // realTimeMatch's output is read back from data, not from a return value.
        BillMatchDegreeUtil.realTimeMatch(invoices, bills, data, rule, autoMatch);
        return data.getBigDecimal("matchingDegree");
    }

    @Test
    void theDegreeFollowsTheRulesToleranceChecksOrTheBestSingleRule() {
        JSONArray invoices = docs("detailAmount", "1000.00", "2");
        JSONArray bills = docs("amount", "990.00", "2");
        JSONObject data = new JSONObject();
        BillMatchDegreeUtil.realTimeMatch(invoices, bills, data, rule(false), true);
        // 990.00 / 1000.00 × 100 = 99.00. instockTotalAmount is the bills' summed amount, which is
        // 990.00 for the single line.
        assertEquals(0, new BigDecimal("99.00").compareTo(data.getBigDecimal("matchingDegree")));
        assertEquals(0, new BigDecimal("990.00").compareTo(data.getBigDecimal("instockTotalAmount")));

        // Amount off by twice its tolerance, quantity exact: the automatic match keeps the amount's degree,
        // the manual screen shows the best one.
        assertEquals(0, new BigDecimal("99.00").compareTo(degree(rule(true), invoices, bills, true)));
        assertEquals(0, new BigDecimal("100").compareTo(degree(rule(true), invoices, bills, false)));
        // Far apart gives 0, never a negative degree.
        assertEquals(0, BigDecimal.ZERO.compareTo(degree(rule(false), invoices, docs("amount", "2500", "2"), true)));
    }

    @Test
    void aZeroInvoiceAmountCannotBeRated() {
        // The degree is taken relative to the invoice amount (990 / 1000 above), and a zero
        // detailAmount throws MsgException.
        assertThrows(MsgException.class, () -> degree(rule(false), docs("detailAmount", "0", "2"),
                docs("amount", "990.00", "2"), true));
    }
}
