/*
 * Stand-in for the invoice cloud's invoice-assistant ends: the invoices the mini-program pushed there
 * (polled by serial number), the bills kept there with their invoices, the tax authority's download
 * applications and their results, and plain files a business system offers for download.
 */
package outside.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public final class FpzsRoutes {

    public static final String POLLING_PATH = "/polling/fpzs/invoice/data/v2";
    public static final String EXPENSE_PATH = "/m6/bill/expense/message/query/expenseId/thirdparty";
    public static final String DOWNLOAD_APPLY_PATH = "/bill-websocket/digitalInvoice/apply";
    public static final String DOWNLOAD_QUERY_PATH = "/bill-websocket/digitalInvoice/query";
    public static final String FILE_PATH = "/fpzs/file/";

    private static final Map<String, JSONObject> PUSHED = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> BILLS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final List<JSONObject> APPLIES = new CopyOnWriteArrayList<>();

    private FpzsRoutes() {
    }

    public static void register() {
        StubServer.route(POLLING_PATH, FpzsRoutes::polling);
        StubServer.route(EXPENSE_PATH, FpzsRoutes::expense);
        StubServer.route(DOWNLOAD_APPLY_PATH, FpzsRoutes::downloadApply);
        StubServer.route(DOWNLOAD_QUERY_PATH, FpzsRoutes::downloadQuery);
        StubServer.route(FILE_PATH, FpzsRoutes::file);
    }

    /** An invoice (standard invoice JSON) the mini-program pushed to the cloud under its cloud serial number. */
    public static void push(String serialNo, JSONObject invoice) {
        PUSHED.put(serialNo, invoice);
    }

    /** A bill the cloud keeps: {expenseNum, billType, entityId, invoices: [standard invoice JSON]}. */
    public static void putBill(String expenseId, JSONObject bill) {
        BILLS.put(expenseId, bill);
    }

    /** Offers the content for download; its URL. */
    public static String serve(String name, byte[] content) {
        FILES.put(name, content);
        return StubServer.baseUrl() + FILE_PATH + name;
    }

    /** The download applications the cloud took, oldest first. */
    public static List<JSONObject> applies() {
        return new ArrayList<>(APPLIES);
    }

    public static void clear() {
        PUSHED.clear();
        BILLS.clear();
        FILES.clear();
        APPLIES.clear();
    }

    /** {serialNos} under a valid access_token: {errcode "0000", data: the pushed invoices known, each with its serialNo}. */
    private static Object polling(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        JSONArray serialNos = request.json().getJSONArray("serialNos");
        JSONArray data = new JSONArray();
        for (int i = 0; serialNos != null && i < serialNos.size(); i++) {
            JSONObject invoice = PUSHED.get(serialNos.getString(i));
            if (invoice != null) {
                data.add(invoice.clone().fluentPut("serialNo", serialNos.getString(i)));
            }
        }
        return StubServer.answer("0000", "success", data);
    }

    /** {expenseId} under a valid access_token: {errcode "0000", data: the bill, null when unknown}. */
    private static Object expense(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        String expenseId = request.json().getString("expenseId");
        if (expenseId == null) {
            return StubServer.answer("0002", "expenseId is required", null);
        }
        JSONObject bill = BILLS.get(expenseId);
        return StubServer.answer("0000", "success", bill == null ? null : bill.clone());
    }

    /** {taxNo, dataType, invoiceType, startDate, endDate, batchNo} under a valid access_token: taken, or "0002" when incomplete. */
    private static Object downloadApply(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        JSONObject body = request.json();
        if (body.getString("taxNo") == null || body.getString("startDate") == null || body.getString("endDate") == null) {
            return StubServer.answer("0002", "taxNo, startDate and endDate are required", null);
        }
        APPLIES.add(body);
        return StubServer.answer("0000", "success", new JSONObject().fluentPut("batchNo", body.getString("batchNo")));
    }

    /**
     * {taxNo, batchNo} of an application taken before, under a valid access_token: {errcode "0000", data:
     * {batchNo, totalNum, invoices}}, the tax authority's invoices of the application (issued by the tax
     * number for dataType "2", to it for "1"; of its types; dated within its range); "0002" for a batch not taken.
     */
    private static Object downloadQuery(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        JSONObject body = request.json();
        JSONObject apply = APPLIES.stream().filter(taken -> taken.getString("taxNo").equals(body.getString("taxNo"))
                && Objects.equals(taken.getString("batchNo"), body.getString("batchNo"))).findFirst().orElse(null);
        if (apply == null || apply.getString("batchNo") == null) {
            return StubServer.answer("0002", "no such batch", null);
        }
        String taxNo = apply.getString("taxNo");
        List<Long> types = new ArrayList<>();
        for (String awsType : String.valueOf(apply.getString("invoiceType")).split(",")) {
            types.add(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType.trim()));
        }
        JSONArray invoices = new JSONArray();
        for (JSONObject invoice : "1".equals(apply.getString("dataType")) ? TaxAuthority.issuedTo(taxNo) : TaxAuthority.issuedBy(taxNo)) {
            String date = String.valueOf(invoice.getString("invoiceDate"));
            if (types.contains(invoice.getLong("invoiceType")) && date.compareTo(apply.getString("startDate")) >= 0
                    && date.compareTo(apply.getString("endDate")) <= 0) {
                invoices.add(invoice);
            }
        }
        return StubServer.answer("0000", "success", new JSONObject().fluentPut("batchNo", apply.getString("batchNo"))
                .fluentPut("totalNum", invoices.size()).fluentPut("invoices", invoices));
    }

    private static Object file(StubRequest request) {
        byte[] content = FILES.get(request.getPath().substring(FILE_PATH.length()));
        return content == null ? new StubServer.StubResponse(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8))
                : content;
    }

}
