/*
 * Stand-in for the e-tax deduction channel behind the invoice cloud's fully-digital gateway
 * (AwsFpyConstant.ALL_E_INVOICE_URL, the operation named by request_path) and for the tax-disk
 * methods (jx.rz.*) that CloudRoutes' tax-disk entry hands to it, and for the cloud's e-tax
 * recording messages. Per tax number it keeps the current period, the statistics state, the
 * invoices selected and recorded and the batches, so select -> statistics -> confirm answer
 * consistently.
 */
package outside.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class DeductRoutes {

    public static final String ALL_E_PATH = "/bill-websocket/v2/invoicewebsocket/push";
    public static final String RECORD_PATH = "/etax-bill/invoice/entry/mark/submit/apply";
    public static final String RECORD_QUERY_PATH = "/etax-bill/invoice/entry/mark/submit/query";

    private static final Map<String, Etax> ETAX = new ConcurrentHashMap<>();
    private static final Map<String, TaxDisk> TAX_DISKS = new ConcurrentHashMap<>();
    /** Accounts that must still log in on the tax authority's page. */
    private static final Set<String> LOGIN_PAGE_ACCOUNTS = ConcurrentHashMap.newKeySet();
    /** Accounts whose login the tax authority refuses (wrong password). */
    private static final Set<String> REFUSED_ACCOUNTS = ConcurrentHashMap.newKeySet();

    private DeductRoutes() {
    }

    public static void register() {
        StubServer.route(ALL_E_PATH, DeductRoutes::allE);
        StubServer.route(RECORD_PATH, DeductRoutes::recorded);
        StubServer.route(RECORD_QUERY_PATH, DeductRoutes::recorded);
    }

    /** Makes the account need the login page (true) or be logged in (false). */
    public static void needLoginPage(String account, boolean need) {
        if (need) {
            LOGIN_PAGE_ACCOUNTS.add(account);
        } else {
            LOGIN_PAGE_ACCOUNTS.remove(account);
        }
    }

    /** Makes the account's login be refused (true) or accepted (false). */
    public static void refuseLogin(String account, boolean refuse) {
        if (refuse) {
            REFUSED_ACCOUNTS.add(account);
        } else {
            REFUSED_ACCOUNTS.remove(account);
        }
    }

    /** Forgets every tax number's state, the Leqi channel's included. */
    public static void clear() {
        ETAX.clear();
        TAX_DISKS.clear();
        LeqiDeduct.clear();
        LOGIN_PAGE_ACCOUNTS.clear();
        REFUSED_ACCOUNTS.clear();
    }

    private static Object allE(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        JSONObject body = request.json();
        String taxNo = body.getString("taxNo");
        String path = body.getString("request_path");
        if (taxNo == null || path == null) {
            return StubServer.answer("0201", "taxNo and request_path are required", null);
        }
        Etax etax = ETAX.computeIfAbsent(taxNo, k -> new Etax());
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject data = new JSONObject();
        synchronized (etax) {
            switch (path) {
                case "/fpdk/etax/login":
                case "/fpdk/etax/login/status":
                    if (REFUSED_ACCOUNTS.contains(body.getString("account"))) {
                        return StubServer.answer("1002", "账号或密码错误", null);
                    }
                    data.put("account", body.getString("account"));
                    data.put("openLoginPage", LOGIN_PAGE_ACCOUNTS.contains(body.getString("account")) ? "1" : "0");
                    break;
                case "/fpdk/etax/taxperiod/query":
                    data.put("taxPeriod", etax.period);
                    break;
                case "/fpdk/etax/statistics/query":
                case "/fpdk/etax/statistics/create/result":
                    data.put("taxPeriod", etax.period);
                    data.put("createTjbbStatus", etax.status);
                    data.put("isFinish", true);
                    data.put("tjxx", statistics(etax));
                    break;
                case "/fpdk/etax/statistics/create":
                    if (!"01".equals(etax.status)) {
                        return StubServer.answer("0204", "the statistics table of " + etax.period + " is already made", null);
                    }
                    etax.status = "02";
                    data.put("batchNo", newBatchNo());
                    data.put("taxPeriod", etax.period);
                    data.put("createTjbbStatus", etax.status);
                    break;
                case "/fpdk/etax/statistics/cancel":
                    etax.status = "01";
                    data.put("createTjbbStatus", etax.status);
                    break;
                case "/fpdk/etax/statistics/confirm":
                    if (!"02".equals(etax.status)) {
                        return StubServer.answer("0204", "no statistics table to confirm", null);
                    }
                    etax.status = "05";
                    etax.confirmTime = now;
                    data.put("batchNo", newBatchNo());
                    data.put("createTjbbStatus", etax.status);
                    break;
                case "/fpdk/etax/statistics/confirm/result":
                    data.put("taxPeriod", etax.period);
                    data.put("createTjbbStatus", etax.status);
                    data.put("isFinish", "05".equals(etax.status));
                    data.put("operateTime", etax.confirmTime);
                    break;
                case "/fpdk/etax/select":
                case "/fpdk/etax/select/async":
                case "/fpdk/etax/agric/handle":
                    if (!"01".equals(etax.status)) {
                        return StubServer.answer("0205", "the statistics table is made: selection is locked", null);
                    }
                    String batchNo = newBatchNo();
                    JSONObject outcome = select(etax, taxNo, body.getJSONArray("invoices"), now, String.valueOf(body.getString("deductibleMode")),
                            "/fpdk/etax/agric/handle".equals(path));
                    etax.batches.put(batchNo, outcome);
                    if ("/fpdk/etax/select".equals(path)) {
                        data.putAll(outcome);
                    }
                    data.put("batchNo", batchNo);
                    data.put("account", body.getString("account"));
                    break;
                case "/fpdk/etax/select/result":
                case "/fpdk/etax/agric/handle/result":
                    JSONObject batch = etax.batches.get(String.valueOf(body.getString("batchNo")));
                    if (batch == null) {
                        return StubServer.answer("0202", "unknown batchNo " + body.getString("batchNo"), null);
                    }
                    data.putAll(batch);
                    data.put("handling", new JSONArray());
                    break;
                default:
                    return StubServer.answer("0201", "unknown request_path " + path, null);
            }
        }
        return StubServer.answer("0000", "success", data);
    }

    /**
     * E-tax recording {taxNo, nextEntryMarkStatus, invoices} under one purpose ("06" revokes): each
     * invoice is recorded unless the tax authority does not know it (entryResult "2"), issued it
     * to another buyer ("3") or already holds it under that purpose ("4"). The outcome is kept
     * under the answered batchNo, which the query {taxNo, batchNo} returns as success/fail rows.
     */
    private static Object recorded(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        JSONObject body = request.json();
        String taxNo = body.getString("taxNo");
        if (taxNo == null) {
            return StubServer.answer("0201", "taxNo is required", null);
        }
        Etax etax = ETAX.computeIfAbsent(taxNo, k -> new Etax());
        JSONObject data = new JSONObject();
        synchronized (etax) {
            if (RECORD_QUERY_PATH.equals(request.getPath())) {
                JSONObject batch = etax.batches.get(String.valueOf(body.getString("batchNo")));
                if (batch == null) {
                    return StubServer.answer("0202", "unknown batchNo " + body.getString("batchNo"), null);
                }
                data.putAll(batch);
                data.put("handling", new JSONArray());
                return StubServer.success(data);
            }
            String purpose = String.valueOf(body.getString("nextEntryMarkStatus"));
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray invoices = body.getJSONArray("invoices") == null ? new JSONArray() : body.getJSONArray("invoices");
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject sent = invoices.getJSONObject(i);
                JSONObject row = new JSONObject();
                row.put("invoiceCode", sent.getString("invoiceCode"));
                row.put("invoiceNo", sent.getString("invoiceNo"));
                row.put("invoiceDate", sent.getString("invoiceDate"));
                JSONObject invoice = TaxAuthority.find(sent.getString("invoiceCode"), sent.getString("invoiceNo"));
                String key = sent.getString("invoiceCode") + "_" + sent.getString("invoiceNo");
                String refusal = invoice == null ? "2" : !taxNo.equals(invoice.getString("buyerTaxNo")) ? "3"
                        : purpose.equals(etax.recorded.get(key)) ? "4" : null;
                if (refusal != null) {
                    row.put("entryResult", refusal);
                    row.put("description", "2".equals(refusal) ? "查无此票" : "3".equals(refusal) ? "购买方不是本纳税人" : "重复入账");
                    fail.add(row);
                    continue;
                }
                etax.recorded.put(key, purpose);
                row.put("entryResult", "1");
                row.put("taxRecordedTime", now);
                success.add(row);
            }
            String batchNo = newBatchNo();
            etax.batches.put(batchNo, new JSONObject().fluentPut("success", success).fluentPut("fail", fail));
            data.put("batchNo", batchNo);
        }
        return StubServer.success(data);
    }

    /**
     * The tax-disk methods jx.rz.* ({method, taxNo, data} of CloudRoutes' tax-disk entry), in the
     * channel's fields. The current period is the previous month. A confirmation without its
     * password (qrmm) is refused with "0208". Statistics and confirmation requests are kept under
     * their batchNo with a failReason ("01" done, "02" already made, "04" nothing to cancel, "05"
     * nothing to confirm); a made table locks selection. Selection keeps the rows with gxzt "1"
     * and drops those with "0". The invoice download answers the invoices TaxAuthority issued to
     * the tax number, with their selection state, filtered by fpdm, fphm, gxzt and kprqq..kprqz.
     */
    static Object taxDisk(String method, String taxNo, JSONObject sent) {
        TaxDisk disk = TAX_DISKS.computeIfAbsent(taxNo, k -> new TaxDisk());
        Date now = new Date();
        String period = previousMonth();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        String batchNo = String.valueOf(sent.getString("batchNo"));
        JSONObject data = new JSONObject();
        synchronized (disk) {
            switch (method) {
                case "jx.rz.info.timeQuery":
                    java.util.Calendar calendar = java.util.Calendar.getInstance();
                    calendar.add(java.util.Calendar.MONTH, -1);
                    calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
                    data.put("dqssq", period);
                    data.put("gxkssj", new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
                    calendar.set(java.util.Calendar.DAY_OF_MONTH, calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
                    data.put("ssqjssj", new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
                    break;
                case "jx.rz.info.stateQuery":
                    data.put("dqssq", period);
                    data.put("tjbz", disk.statTime == null ? "00" : "04");
                    data.put("qmbz", disk.confirmTime == null ? "00" : "01");
                    data.put("sqtjsj", disk.statTime);
                    data.put("tjwcsj", disk.statTime);
                    data.put("qrqmsj", disk.confirmTime);
                    data.put("tjjg", disk.selected.size() + "," + sum(disk.selected.values(), "se"));
                    break;
                case "jx.rz.cert.statRequest":
                    String failReason;
                    if ("0".equals(sent.getString("tjbz"))) {
                        failReason = disk.statTime == null || disk.confirmTime != null ? "04" : "01";
                        if ("01".equals(failReason)) {
                            disk.statTime = null;
                        }
                    } else {
                        failReason = disk.statTime != null ? "02" : "01";
                        disk.statTime = disk.statTime == null ? time : disk.statTime;
                    }
                    disk.batches.put(batchNo, new JSONObject().fluentPut("failReason", failReason));
                    data.put("batchNo", batchNo);
                    break;
                case "jx.rz.cert.certRequest":
                    if (sent.getString("qrmm") == null || sent.getString("qrmm").isEmpty()) {
                        return StubServer.answer("0208", "确认签名密码错误", null);
                    }
                    String confirmReason = disk.statTime == null ? "05" : disk.confirmTime != null ? "02" : "01";
                    if ("01".equals(confirmReason)) {
                        disk.confirmTime = time;
                    }
                    disk.batches.put(batchNo, new JSONObject().fluentPut("failReason", confirmReason));
                    data.put("batchNo", batchNo);
                    break;
                case "jx.rz.cert.statQuery":
                case "jx.rz.cert.certQuery":
                    JSONObject request = disk.batches.get(batchNo);
                    if (request == null) {
                        return StubServer.answer("0202", "unknown batchNo " + batchNo, null);
                    }
                    data.put("ssq", period);
                    data.put("failReason", request.getString("failReason"));
                    data.put("tjzt", disk.statTime == null ? "0" : "1");
                    data.put("tjsj", disk.statTime);
                    data.put("qrsj", disk.confirmTime);
                    break;
                case "jx.rz.select.request":
                    if (disk.statTime != null) {
                        return StubServer.answer("0205", "the statistics table is made: selection is locked", null);
                    }
                    JSONArray rows = new JSONArray();
                    JSONArray sentRows = sent.getJSONArray("data") == null ? new JSONArray() : sent.getJSONArray("data");
                    for (int i = 0; i < sentRows.size(); i++) {
                        JSONObject row = sentRows.getJSONObject(i).clone();
                        row.put("failReason", "01");
                        row.put("wcsj", time);
                        String key = row.getString("fpdm") + "_" + (row.get("jkshm") != null ? row.getString("jkshm") : row.getString("fphm"));
                        if ("1".equals(row.getString("gxzt"))) {
                            disk.selected.put(key, row);
                        } else {
                            disk.selected.remove(key);
                        }
                        rows.add(row);
                    }
                    disk.batches.put(batchNo, new JSONObject().fluentPut("invoicesData", rows));
                    data.put("batchNo", batchNo);
                    data.put("contentRows", rows.size());
                    break;
                case "jx.rz.select.query":
                    JSONObject batch = disk.batches.get(batchNo);
                    if (batch == null || batch.getJSONArray("invoicesData") == null) {
                        return StubServer.answer("0202", "unknown batchNo " + batchNo, null);
                    }
                    data.put("invoicesData", batch.getJSONArray("invoicesData"));
                    break;
                case "jx.rz.invoices.mainQuery.new":
                case "jx.rz.invoicesQuery":
                    JSONArray found = new JSONArray();
                    for (JSONObject invoice : TaxAuthority.issuedTo(taxNo)) {
                        JSONObject row = taxDiskInvoice(invoice, disk.selected.get(invoice.getString("invoiceCode") + "_" + invoice.getString("invoiceNo")));
                        String date = invoice.getString("invoiceDate");
                        if (matches(row, sent, "fpdm") && matches(row, sent, "fphm") && matches(row, sent, "gxzt")
                                && (sent.getString("kprqq") == null || date.compareTo(sent.getString("kprqq")) >= 0)
                                && (sent.getString("kprqz") == null || date.compareTo(sent.getString("kprqz")) <= 0)) {
                            found.add(row);
                        }
                    }
                    data.put("invoicesData", found);
                    data.put("pageNum", 1);
                    data.put("totalPages", 1);
                    break;
                default:
                    data.putAll(sent);
                    break;
            }
        }
        return StubServer.answer("0000", "success", data);
    }

    /** The tax disk's current period: the previous month, whose statistics are made and confirmed in this one. */
    private static String previousMonth() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.MONTH, -1);
        return new SimpleDateFormat("yyyyMM").format(calendar.getTime());
    }

    /** An issued invoice in the tax disk's fields, with the selection row kept for it (or none). */
    private static JSONObject taxDiskInvoice(JSONObject invoice, JSONObject selected) {
        JSONObject row = new JSONObject();
        row.put("fpdm", invoice.getString("invoiceCode"));
        row.put("fphm", invoice.getString("invoiceNo"));
        row.put("fplx", kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum.getHolytaxType(invoice.getLong("invoiceType")));
        row.put("kprq", invoice.getString("invoiceDate"));
        row.put("je", invoice.get("invoiceAmount"));
        row.put("se", invoice.get("totalTaxAmount"));
        row.put("xfsbh", invoice.getString("salerTaxNo"));
        row.put("xfmc", invoice.getString("salerName"));
        row.put("gfsbh", invoice.getString("buyerTaxNo"));
        row.put("gfmc", invoice.getString("buyerName"));
        row.put("fpzt", invoice.getString("invoiceStatus") == null ? "0" : invoice.getString("invoiceStatus"));
        row.put("gxzt", selected == null ? "0" : "1");
        if (selected != null) {
            row.put("yt", selected.get("yt"));
            row.put("yxse", selected.get("yxse"));
            row.put("sqskssq", selected.get("sqskssq"));
            row.put("wcsj", selected.get("wcsj"));
        }
        return row;
    }

    private static boolean matches(JSONObject row, JSONObject filter, String key) {
        String wanted = filter.getString(key);
        return wanted == null || wanted.isEmpty() || "-1".equals(wanted) || wanted.equals(row.getString(key));
    }

    private static java.math.BigDecimal sum(java.util.Collection<JSONObject> rows, String key) {
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (JSONObject row : rows) {
            total = total.add(decimal(row.getBigDecimal(key)));
        }
        return total;
    }

    /**
     * Each sent invoice is selected, unless it names another buyer than the tax number: then it
     * fails. A cancel (negative deductibleMode) unselects. An agricultural confirmation (agric)
     * selects nothing: its rows carry the partial amounts sent.
     */
    private static JSONObject select(Etax etax, String taxNo, JSONArray invoices, String now, String deductibleMode, boolean agric) {
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject sent = invoices.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("invoiceCode", sent.getString("invoiceCode"));
            row.put("invoiceNo", sent.getString("invoiceNo"));
            String buyer = sent.getString("buyerTaxNo");
            if (buyer != null && !buyer.isEmpty() && !buyer.equals(taxNo)) {
                row.put("selectResult", "2");
                row.put("description", "the invoice's buyer is " + buyer);
                fail.add(row);
                continue;
            }
            row.put("selectResult", "1");
            row.put("selectDate", now);
            row.put("taxPeriod", etax.period);
            String key = sent.getString("invoiceCode") + "_" + sent.getString("invoiceNo");
            if (agric) {
                row.put("agricPartialAmount", sent.get("agricPartialAmount"));
                row.put("agricPartialTaxAmount", sent.get("agricPartialTaxAmount"));
            } else if (deductibleMode.startsWith("-")) {
                etax.selected.remove(key);
            } else {
                JSONObject kept = sent.clone();
                etax.selected.put(key, kept);
            }
            success.add(row);
        }
        JSONObject outcome = new JSONObject();
        outcome.put("success", success);
        outcome.put("fail", fail);
        return outcome;
    }

    /** One row per type code of the selected invoices: number, amount and effective tax. */
    private static JSONArray statistics(Etax etax) {
        Map<String, JSONObject> rows = new ConcurrentHashMap<>();
        for (JSONObject invoice : etax.selected.values()) {
            JSONObject row = rows.computeIfAbsent(String.valueOf(invoice.getString("invoiceType")), type -> {
                JSONObject created = new JSONObject();
                created.put("invoiceType", type);
                created.put("deductibleNum", 0);
                created.put("deductibleAmount", java.math.BigDecimal.ZERO);
                created.put("deductibleTax", java.math.BigDecimal.ZERO);
                return created;
            });
            row.put("deductibleNum", row.getIntValue("deductibleNum") + 1);
            row.put("deductibleAmount", row.getBigDecimal("deductibleAmount").add(decimal(invoice.getBigDecimal("invoiceAmount"))));
            row.put("deductibleTax", row.getBigDecimal("deductibleTax").add(decimal(invoice.getBigDecimal("effectiveTaxAmount"))));
        }
        return new JSONArray(new ArrayList<>(rows.values()));
    }

    private static java.math.BigDecimal decimal(java.math.BigDecimal value) {
        return value == null ? java.math.BigDecimal.ZERO : value;
    }

    private static String newBatchNo() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** What the tax disk holds for one tax number: statistics and confirm times, selected rows, batches. */
    private static final class TaxDisk {
        private String statTime;
        private String confirmTime;
        private final Map<String, JSONObject> selected = new java.util.LinkedHashMap<>();
        private final Map<String, JSONObject> batches = new ConcurrentHashMap<>();
    }

    /** What the e-tax holds for one tax number. */
    private static final class Etax {
        private final String period = new SimpleDateFormat("yyyyMM").format(new Date());
        private String status = "01";
        private String confirmTime;
        private final Map<String, JSONObject> selected = new ConcurrentHashMap<>();
        private final Map<String, JSONObject> batches = new ConcurrentHashMap<>();
        /** Recorded status (the asked purpose) by invoice code_number. */
        private final Map<String, String> recorded = new ConcurrentHashMap<>();
    }
}
