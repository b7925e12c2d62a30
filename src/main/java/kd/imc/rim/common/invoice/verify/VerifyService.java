package kd.imc.rim.common.invoice.verify;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * The verification rules applied to invoices of a bill.
 */
public class VerifyService {

    /** The settings group with the rules that hold when no rule row matches. */
    private static final String CONFIG_GROUP = "rim_verify";

    private VerifyService() {
    }

    /**
     * The rules for {orgId, billType}: the settings of group rim_verify (such as repeat_expense, "0"
     * forbids using an invoice on a second bill), overridden by the rule row of rim_verify_config
     * (org, bill_type, config: a JSON object) for the org and bill type, else for the org alone.
     */
    public static JSONObject getVerfifyConfig(Map<String, Object> param) {
        JSONObject config = new JSONObject();
        config.putAll(ImcConfigUtil.getValue(CONFIG_GROUP));
        Object orgId = param == null ? null : param.get("orgId");
        if (orgId == null) {
            return config;
        }
        String billType = param.get("billType") == null ? "" : String.valueOf(param.get("billType")).trim();
        DynamicObject rule = null;
        for (DynamicObject row : QueryServiceHelper.query("rim_verify_config", "bill_type,config",
                new QFilter("org", "=", orgId).toArray())) {
            String rowType = StringUtils.trimToEmpty(row.getString("bill_type"));
            if (rowType.equals(billType)) {
                rule = row;
                break;
            }
            if (rowType.isEmpty()) {
                rule = row;
            }
        }
        if (rule != null && StringUtils.isNotBlank(rule.getString("config"))) {
            config.putAll(JSONObject.parseObject(rule.getString("config")));
        }
        return config;
    }

    /**
     * The bill's buyer as the verification compares it: buyerName without whitespace and symbols,
     * buyerTaxNo trimmed in upper case, from src to dst (which may be the same object).
     */
    public static void convertBuyerInfo(JSONObject src, JSONObject dst) {
        convertParty(src, dst, "buyerName", "buyerTaxNo");
    }

    /** The bill's seller the same way: salerName and salerTaxNo. */
    public static void convertSalerInfo(JSONObject src, JSONObject dst) {
        convertParty(src, dst, "salerName", "salerTaxNo");
    }

    private static void convertParty(JSONObject src, JSONObject dst, String nameKey, String taxNoKey) {
        if (src == null || dst == null) {
            return;
        }
        String name = trimSpecialSymbols(src.get(nameKey));
        String taxNo = src.getString(taxNoKey);
        if (name != null) {
            dst.put(nameKey, name);
        }
        if (taxNo != null) {
            dst.put(taxNoKey, taxNo.trim().toUpperCase());
        }
    }

    /**
     * Marks the invoices of the list (dataJson "invoice": [{serialNo, invoiceCode, invoiceNo,
     * salerTaxNo|salerName}]) whose numbers run on from another of the same code and seller:
     * sequenceNo "1" on each such invoice, and on dataJson sequenceNo "1" with sequenceSerialNos when
     * there is any. The rim_verify rule sequence_no "0" turns the check off.
     */
    public static JSONObject verifySequenceNo(Map<String, Object> param, JSONObject dataJson) {
        JSONObject data = dataJson == null ? new JSONObject() : dataJson;
        com.alibaba.fastjson.JSONArray invoices = data.getJSONArray("invoice");
        java.util.List<String> marked = new java.util.ArrayList<>();
        if (invoices != null && !"0".equals(getVerfifyConfig(param).getString("sequence_no"))) {
            Map<String, java.util.Set<java.math.BigInteger>> numbers = new java.util.HashMap<>();
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                java.math.BigInteger number = number(invoice);
                if (number != null) {
                    numbers.computeIfAbsent(group(invoice), k -> new java.util.HashSet<>()).add(number);
                }
            }
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                java.math.BigInteger number = number(invoice);
                java.util.Set<java.math.BigInteger> group = number == null ? null : numbers.get(group(invoice));
                boolean sequence = group != null && (group.contains(number.add(java.math.BigInteger.ONE))
                        || group.contains(number.subtract(java.math.BigInteger.ONE)));
                invoice.put("sequenceNo", sequence ? "1" : "0");
                if (sequence) {
                    marked.add(invoice.getString("serialNo"));
                }
            }
        }
        data.put("sequenceNo", marked.isEmpty() ? "0" : "1");
        data.put("sequenceSerialNos", marked);
        return data;
    }

    private static java.math.BigInteger number(JSONObject invoice) {
        String invoiceNo = StringUtils.trimToEmpty(invoice.getString("invoiceNo"));
        return invoiceNo.matches("\\d+") ? new java.math.BigInteger(invoiceNo) : null;
    }

    private static String group(JSONObject invoice) {
        String seller = StringUtils.isNotBlank(invoice.getString("salerTaxNo")) ? invoice.getString("salerTaxNo")
                : trimSpecialSymbols(invoice.get("salerName"));
        return StringUtils.trimToEmpty(invoice.getString("invoiceCode")) + '|' + seller;
    }

    /** The value as text without whitespace and the symbols a recognition adds (brackets, quotes, *, ...); null for null. */
    public static String trimSpecialSymbols(Object value) {
        return value == null ? null : value.toString().replaceAll("[\\s()（）\\[\\]【】\"“”'‘’*＊,，.。:：;；]", "");
    }

    /** Whether the two texts are equal once dashes (-, －, —) are removed; two nulls are equal. */
    public static boolean compareIgnoreDashes(String first, String second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.replaceAll("[-－—]", "").equals(second.replaceAll("[-－—]", ""));
    }
}
