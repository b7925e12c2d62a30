/*
 * Stand-in for the deduction end of the Leqi channel, which the bdm DeductApiService forwards to:
 * answers the api types the module sends, per tax number (nsrsbh), from what it was sent before.
 * It keeps the current period (the previous month, so its statistics can be confirmed), the state
 * of the period's statistics (zt "0" none, "1" applied, "2" confirmed), the selected documents,
 * the recorded invoices and every submitted batch under its pclsh.
 * Invoices are known from TaxAuthority; customs and withholding documents are taken as sent.
 */
package outside.server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class LeqiDeduct {

    /** The detail list keys of the three kinds of documents. */
    private static final String[] LIST_KEYS = {"fpmx", "hgjksmx", "jksmx", "dkdjmx"};

    private static final Map<String, Taxpayer> TAXPAYERS = new ConcurrentHashMap<>();

    private LeqiDeduct() {
    }

    public static void clear() {
        TAXPAYERS.clear();
    }

    /**
     * The answer to a request {api_type, nsrsbh, ...}: {errcode "0000" or "69"+returncode,
     * description, data{returncode, returnmsg, ...}}; null for an api type this end does not know
     * (a request without api_type is refused).
     */
    public static JSONObject send(JSONObject param) {
        String apiType = param.getString("api_type");
        if (apiType == null || apiType.isEmpty()) {
            return answer("01", "api_type is required", new JSONObject());
        }
        String taxNo = param.getString("nsrsbh");
        Taxpayer payer = TAXPAYERS.computeIfAbsent(String.valueOf(taxNo), Taxpayer::new);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject data = new JSONObject();
        synchronized (payer) {
            switch (apiType) {
                case "HQDQSKSSQYDQSKSSQTJZT":
                    data.put("nsrsbh", taxNo);
                    data.put("skssq", payer.period);
                    data.put("zt", payer.zt);
                    return answer("00", "success", data);
                case "SQSKSSQBG":
                    data.put("bgsq", param.getString("bgsq"));
                    if (!"0".equals(payer.zt)) {
                        data.put("sfbgcg", "02");
                        data.put("errormsg", "the statistics of " + payer.period + " are applied");
                    } else {
                        payer.period = param.getString("bgsq");
                        data.put("sfbgcg", "01");
                    }
                    return answer("00", "success", data);
                case "SQCXDKTJ":
                    String code;
                    if ("2".equals(param.getString("sqbz"))) {
                        code = "1".equals(payer.zt) ? "01" : "2".equals(payer.zt) ? "10" : "05";
                        payer.zt = "01".equals(code) ? "0" : payer.zt;
                    } else {
                        code = "0".equals(payer.zt) ? "01" : "1".equals(payer.zt) ? "02" : "03";
                        payer.zt = "01".equals(code) ? "1" : payer.zt;
                        payer.statTime = "01".equals(code) ? now : payer.statTime;
                    }
                    return submitted(payer, new JSONObject().fluentPut("code", code).fluentPut("skssq", payer.period)
                            .fluentPut("tjsj", payer.statTime).fluentPut("tjjg", statistics(payer)), data);
                case "SQQRDKTJ":
                    String jgzt;
                    if ("2".equals(param.getString("sqbz"))) {
                        jgzt = "2".equals(payer.zt) ? "01" : "07";
                        payer.zt = "01".equals(jgzt) ? "1" : payer.zt;
                    } else {
                        jgzt = "0".equals(payer.zt) ? "07" : "2".equals(payer.zt) ? "08"
                                : payer.period.equals(new SimpleDateFormat("yyyyMM").format(new Date())) ? "09" : "01";
                        payer.zt = "01".equals(jgzt) ? "2" : payer.zt;
                    }
                    return submitted(payer, new JSONObject().fluentPut("jgzt", jgzt).fluentPut("skssq", payer.period), data);
                case "PLFPDKGX":
                case "PLFPTSGXQR":
                case "PLHGJKSDKGX":
                case "PLHGJKSTSGXQR":
                case "PLSCZZSDKDJWSPZDKGX":
                    return select(payer, param, now, data);
                case "PLSCDCLNCPFPQRQD":
                    return agricultural(payer, param, now, data);
                case "PLSCRZFP":
                    return record(payer, param, now, data);
                case "CXTJCLJG":
                case "CXQRTJCLJG":
                case "CXFPDKGXCLJG":
                case "CXFPTSGXQRCLJG":
                case "CXHGJKSDKGXCLJG":
                case "CXHGJKSTSGXQRCLJG":
                case "CXZZSDKDJWSPZDKGXCLJG":
                case "CXPLSCDCLNCPFPQRQDCLJG":
                case "CXFPRZCLJG":
                    JSONObject batch = payer.batches.get(String.valueOf(param.getString("pclsh")));
                    if (batch == null) {
                        return answer("01", "unknown pclsh " + param.getString("pclsh"), data);
                    }
                    data.putAll(batch);
                    data.put("pclsh", param.getString("pclsh"));
                    return answer("00", "success", data);
                case "HQDQSKSSQFPDKGXCLJG":
                case "HQDQSKSSQHGJKSDKGXCLJG":
                case "HQDQSKSSQDKDJWSPZDKGXCLJG":
                    String kind = apiType.startsWith("HQDQSKSSQHGJKS") ? "hgjksgxcljgmx"
                            : apiType.startsWith("HQDQSKSSQDKDJ") ? "dkdjmx" : "fpmx";
                    JSONArray rows = new JSONArray();
                    for (JSONObject row : payer.selected.values()) {
                        if (kind.equals(row.getString("kind"))) {
                            rows.add(row);
                        }
                    }
                    if (rows.isEmpty()) {
                        return answer("04", "no documents selected in " + payer.period, data);
                    }
                    data.put(kind, rows);
                    data.put("zys", 1);
                    data.put("cxym", param.get("cxym"));
                    return answer("00", "success", data);
                default:
                    return null;
            }
        }
    }

    /**
     * What this end holds for the invoice numbered fphm of the tax number: hxyt and skssq of its
     * selection (absent when not selected) and sqgxlx of its recording (absent when never recorded).
     */
    public static JSONObject held(String taxNo, String fphm) {
        JSONObject held = new JSONObject();
        Taxpayer payer = TAXPAYERS.get(String.valueOf(taxNo));
        if (payer == null) {
            return held;
        }
        synchronized (payer) {
            JSONObject selected = payer.selected.get(String.valueOf(fphm));
            if (selected != null) {
                held.put("hxyt", selected.getString("hxyt"));
                held.put("skssq", selected.getString("skssq"));
            }
            held.put("sqgxlx", payer.recorded.get(String.valueOf(fphm)));
        }
        return held;
    }

    /**
     * A selection batch: each row is accepted (sczt "00") unless the invoice is unknown to
     * TaxAuthority or issued to another buyer. An accepted row's result (cljg) is "01" done,
     * "06" already selected, or "02" for a cancel of a document that is not selected; the
     * period's statistics lock the whole batch.
     */
    private static JSONObject select(Taxpayer payer, JSONObject param, String now, JSONObject data) {
        if (!"0".equals(payer.zt)) {
            return answer("02", "the statistics of " + payer.period + " are applied: selection is locked", data);
        }
        String listKey = listKey(param);
        boolean cancel = "02".equals(param.getString("gxlxDm")) || "04".equals(param.getString("gxlxDm"));
        String kind = "dkdjmx".equals(listKey) ? "dkdjmx" : "fpmx".equals(listKey) ? "fpmx" : "hgjksgxcljgmx";
        JSONArray sent = new JSONArray();
        JSONArray results = new JSONArray();
        for (Object item : param.getJSONArray(listKey)) {
            JSONObject row = ((JSONObject) item).clone();
            String key = documentNo(row);
            String refusal = "fpmx".equals(listKey) ? refusal(payer, row) : null;
            row.put("sczt", refusal == null ? "00" : "01");
            row.put("errormsg", refusal);
            sent.add(row);
            if (refusal != null) {
                continue;
            }
            JSONObject result = row.clone();
            result.remove("sczt");
            result.put("skssq", payer.period);
            result.put("gxsj", now);
            if (cancel) {
                result.put("cljg", payer.selected.remove(key) == null ? "02" : "01");
            } else if (payer.selected.containsKey(key)) {
                result.put("cljg", "06");
            } else {
                result.put("cljg", "01");
                JSONObject kept = result.clone();
                kept.put("kind", kind);
                kept.put("hxyt", "PLFPTSGXQR".equals(param.getString("api_type")) ? "6" : row.get("bdklx") == null ? "1" : "4");
                payer.selected.put(key, kept);
            }
            results.add(result);
        }
        return submitted(payer, new JSONObject().fluentPut(listKey, results), data.fluentPut(listKey, sent));
    }

    /** Agricultural confirmation rows: "20" done, "22" already selected, "23" mode 15 without the partial amount. */
    private static JSONObject agricultural(Taxpayer payer, JSONObject param, String now, JSONObject data) {
        JSONArray sent = new JSONArray();
        JSONArray results = new JSONArray();
        for (Object item : param.getJSONArray("fpmx")) {
            JSONObject row = ((JSONObject) item).clone();
            String refusal = refusal(payer, row);
            row.put("sczt", refusal == null ? "00" : "01");
            row.put("errormsg", refusal);
            sent.add(row);
            if (refusal != null) {
                continue;
            }
            JSONObject result = row.clone();
            result.remove("sczt");
            JSONObject invoice = TaxAuthority.find(row.getString("fpdm"), row.getString("fphm"));
            if (payer.selected.containsKey(documentNo(row))) {
                result.put("cljg", "22");
            } else if ("15".equals(param.getString("gxlxDm")) && row.get("ncpbfje") == null) {
                result.put("cljg", "23");
            } else {
                result.put("cljg", "20");
                result.put("yxdkse", invoice.get("totalTaxAmount"));
                result.put("qrsj", now + ".0");
            }
            results.add(result);
        }
        return submitted(payer, new JSONObject().fluentPut("fpmx", results), data.fluentPut("fpmx", sent));
    }

    /** Recording rows: "1" done, "2" unknown invoice, "4" recorded before for the same use (sqgxlx). */
    private static JSONObject record(Taxpayer payer, JSONObject param, String now, JSONObject data) {
        JSONArray sent = new JSONArray();
        JSONArray results = new JSONArray();
        for (Object item : param.getJSONArray("fpmx")) {
            JSONObject row = ((JSONObject) item).clone();
            row.put("sczt", "00");
            sent.add(row);
            JSONObject result = row.clone();
            result.remove("sczt");
            String key = documentNo(row);
            JSONObject invoice = TaxAuthority.find(row.getString("fpdm"), row.getString("fphm"));
            if (invoice == null) {
                result.put("cljg", "2");
            } else if (String.valueOf(row.getString("sqgxlx")).equals(payer.recorded.get(key))) {
                result.put("cljg", "4");
            } else {
                result.put("cljg", "1");
                result.put("rzsj", now);
                result.put("fpzt", invoice.getString("invoiceStatus") == null ? "0" : invoice.getString("invoiceStatus"));
                if (payer.recorded.containsKey(key)) {
                    result.put("yrzskssq", payer.period);
                }
                payer.recorded.put(key, String.valueOf(row.getString("sqgxlx")));
            }
            results.add(result);
        }
        return submitted(payer, new JSONObject().fluentPut("fpmx", results), data.fluentPut("fpmx", sent));
    }

    /** Why an invoice row cannot be taken: unknown to TaxAuthority, or issued to another buyer; null when it can. */
    private static String refusal(Taxpayer payer, JSONObject row) {
        JSONObject invoice = TaxAuthority.find(row.getString("fpdm"), row.getString("fphm"));
        if (invoice == null) {
            return "查无此票";
        }
        String buyer = invoice.getString("buyerTaxNo");
        return buyer != null && !buyer.isEmpty() && !buyer.equals(payer.taxNo) ? "购买方不是本纳税人" : null;
    }

    /** The statistics rows of the selected documents: fplx "6" customs, "0" every invoice. */
    private static JSONArray statistics(Taxpayer payer) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject selected : payer.selected.values()) {
            if ("dkdjmx".equals(selected.getString("kind"))) {
                continue;
            }
            String fplx = "fpmx".equals(selected.getString("kind")) ? "0" : "6";
            JSONObject row = rows.computeIfAbsent(fplx, k -> new JSONObject().fluentPut("fplx", k)
                    .fluentPut("hjfs", 0).fluentPut("hjyxdkse", BigDecimal.ZERO));
            JSONObject invoice = TaxAuthority.find(selected.getString("fpdm"), selected.getString("fphm"));
            BigDecimal tax = invoice == null || invoice.getBigDecimal("totalTaxAmount") == null ? BigDecimal.ZERO
                    : invoice.getBigDecimal("totalTaxAmount");
            row.put("hjfs", row.getIntValue("hjfs") + 1);
            row.put("hjyxdkse", row.getBigDecimal("hjyxdkse").add(tax));
        }
        return new JSONArray(new java.util.ArrayList<>(rows.values()));
    }

    private static String listKey(JSONObject param) {
        for (String key : LIST_KEYS) {
            if (param.getJSONArray(key) != null) {
                return key;
            }
        }
        return "fpmx";
    }

    private static String documentNo(JSONObject row) {
        for (String key : new String[] {"jkshm", "dkdjwspzh", "fphm"}) {
            if (row.getString(key) != null && !row.getString(key).isEmpty()) {
                return row.getString(key);
            }
        }
        return "";
    }

    /** Keeps the batch's result under a new pclsh and answers the submission with it. */
    private static JSONObject submitted(Taxpayer payer, JSONObject result, JSONObject data) {
        String pclsh = UUID.randomUUID().toString().replace("-", "");
        payer.batches.put(pclsh, result);
        data.put("pclsh", pclsh);
        data.put("lsh", pclsh);
        return answer("00", "success", data);
    }

    private static JSONObject answer(String returncode, String returnmsg, JSONObject data) {
        data.put("returncode", returncode);
        data.put("returnmsg", returnmsg);
        return StubServer.answer("00".equals(returncode) ? "0000" : "69" + returncode, returnmsg, data);
    }

    /** What the Leqi end holds for one tax number. */
    private static final class Taxpayer {
        private final String taxNo;
        private String period;
        private String zt = "0";
        private String statTime;
        private final Map<String, JSONObject> selected = new LinkedHashMap<>();
        private final Map<String, String> recorded = new LinkedHashMap<>();
        private final Map<String, JSONObject> batches = new ConcurrentHashMap<>();

        private Taxpayer(String taxNo) {
            this.taxNo = taxNo;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            period = new SimpleDateFormat("yyyyMM").format(calendar.getTime());
        }
    }
}
