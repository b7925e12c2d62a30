/*
 * Stand-in for the tax authority behind the invoice check channels: the invoices it knows, as
 * standard invoice JSON (camelCase keys, invoiceType the internal type id). The invoice cloud's check
 * route, the tax-disk channel's "jx.invoiceCheck" and the bdm check services all answer from it.
 */
package outside.server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public final class TaxAuthority {

    private static final Map<String, List<JSONObject>> INVOICES = new ConcurrentHashMap<>();

    private TaxAuthority() {
    }

    /**
     * Records an issued invoice (a copy, invoiceDate as yyyy-MM-dd); it replaces one with the same
     * code and number.
     */
    public static void issue(JSONObject invoice) {
        JSONObject copy = copy(invoice);
        Object date = invoice.get("invoiceDate");
        if (date instanceof Date) {
            copy.put("invoiceDate", new SimpleDateFormat("yyyy-MM-dd").format((Date) date));
        } else if (date != null) {
            String text = date.toString().trim();
            if (text.matches("\\d{8}")) {
                text = text.substring(0, 4) + "-" + text.substring(4, 6) + "-" + text.substring(6);
            }
            copy.put("invoiceDate", text.length() > 10 ? text.substring(0, 10) : text);
        }
        String invoiceNo = trim(copy.getString("invoiceNo"));
        List<JSONObject> sameNo = INVOICES.computeIfAbsent(invoiceNo, k -> new ArrayList<>());
        synchronized (sameNo) {
            sameNo.removeIf(held -> trim(held.getString("invoiceCode")).equals(trim(copy.getString("invoiceCode"))));
            sameNo.add(copy);
        }
    }

    /**
     * A copy of the invoice with this code and number; an invoice without a code (fully digital)
     * matches on its number alone. Null when the authority does not know it.
     */
    public static JSONObject find(String invoiceCode, String invoiceNo) {
        List<JSONObject> sameNo = INVOICES.get(trim(invoiceNo));
        if (sameNo == null) {
            return null;
        }
        synchronized (sameNo) {
            for (JSONObject held : sameNo) {
                String heldCode = trim(held.getString("invoiceCode"));
                if (heldCode.isEmpty() || heldCode.equals(trim(invoiceCode))) {
                    return copy(held);
                }
            }
        }
        return null;
    }

    /** Copies of the invoices issued to the buyer tax number. */
    public static List<JSONObject> issuedTo(String buyerTaxNo) {
        return issued("buyerTaxNo", buyerTaxNo);
    }

    /** Copies of the invoices the seller tax number issued. */
    public static List<JSONObject> issuedBy(String salerTaxNo) {
        return issued("salerTaxNo", salerTaxNo);
    }

    private static List<JSONObject> issued(String side, String taxNo) {
        List<JSONObject> issued = new ArrayList<>();
        for (List<JSONObject> sameNo : INVOICES.values()) {
            synchronized (sameNo) {
                for (JSONObject held : sameNo) {
                    if (trim(taxNo).equals(trim(held.getString(side)))) {
                        issued.add(copy(held));
                    }
                }
            }
        }
        return issued;
    }

    public static void clear() {
        INVOICES.clear();
    }

    /**
     * Whether a check's amount agrees with the invoice: fully-digital and used-car invoices are
     * checked on the total (totalAmount, else netAmount of the request), the others on the amount
     * without tax (netAmount, else totalAmount). A request without an amount is not compared.
     */
    public static boolean amountMatches(JSONObject invoice, Object netAmount, Object totalAmount) {
        Long type = invoice.getLong("invoiceType");
        boolean onTotal = InputInvoiceTypeEnum.isEleInvoice(type)
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type);
        BigDecimal sent = decimal(onTotal ? first(totalAmount, netAmount) : first(netAmount, totalAmount));
        if (sent == null) {
            return true;
        }
        BigDecimal held = onTotal ? invoice.getBigDecimal("totalAmount") : invoice.getBigDecimal("invoiceAmount");
        if (held == null) {
            held = onTotal ? invoice.getBigDecimal("invoiceAmount") : invoice.getBigDecimal("totalAmount");
        }
        return held != null && held.compareTo(sent) == 0;
    }

    /**
     * Whether a check's check code and date agree with the invoice: the check codes on their last six
     * characters, the dates as yyyyMMdd (sent as yyyyMMdd or yyyy-MM-dd alike). What the request or
     * the invoice lacks is not compared.
     */
    public static boolean codeAndDateMatch(JSONObject invoice, Object checkCode, Object invoiceDate) {
        return agrees(lastSix(trim(Objects.toString(checkCode, null))), lastSix(trim(invoice.getString("checkCode"))))
                && agrees(day(trim(Objects.toString(invoiceDate, null))), day(trim(invoice.getString("invoiceDate"))));
    }

    /** Equal, or one side empty. */
    private static boolean agrees(String sent, String held) {
        return sent.isEmpty() || held.isEmpty() || sent.equals(held);
    }

    private static String lastSix(String code) {
        return code.length() > 6 ? code.substring(code.length() - 6) : code;
    }

    /** The date's first eight digits: yyyyMMdd. */
    private static String day(String date) {
        String digits = date.replaceAll("\\D", "");
        return digits.length() > 8 ? digits.substring(0, 8) : digits;
    }

    private static Object first(Object value, Object fallback) {
        return value == null || value.toString().trim().isEmpty() ? fallback : value;
    }

    private static BigDecimal decimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    private static JSONObject copy(JSONObject invoice) {
        return JSON.parseObject(JSON.toJSONStringWithDateFormat(invoice, "yyyy-MM-dd HH:mm:ss"));
    }
}
