/*
 * Stand-in for the invoice cloud / tax-disk channel: the routes of StubServer that the module's
 * clients (AwsFpyService, HttpUtil.uploadZipFile, AisinoService) call. Every answer is computed
 * from the request and from what the routes hold: registered clients, issued tokens, uploaded
 * files and the invoices of TaxAuthority; the tax disk's deduction methods are DeductRoutes'.
 */
package outside.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public final class CloudRoutes {

    public static final String TOKEN_PATH = "/base/oauth/token";
    public static final String UPLOAD_PATH = "/doc/api/file/upload";
    public static final String DOWNLOAD_PATH = "/doc/api/file/download/";
    public static final String TAX_DISK_PATH = "/taxdisk/entry";
    public static final String CHECK_PATH = "/m3/bill/firmament/img/invoice/check";

    /** Error codes of a check: the data sent disagrees with the invoice, or no such invoice. */
    private static final String CHECK_MISMATCH = "0006";
    private static final String CHECK_NOT_FOUND = "0009";

    private static final int TOKEN_SECONDS = 7200;

    private static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, StubRequest.Part> FILES = new ConcurrentHashMap<>();

    private CloudRoutes() {
    }

    /** Lets a client id with its secret obtain tokens. */
    public static void registerClient(String clientId, String clientSecret) {
        CLIENTS.put(clientId, clientSecret);
    }

    public static void register() {
        StubServer.route(TOKEN_PATH, CloudRoutes::token);
        StubServer.route(UPLOAD_PATH, CloudRoutes::upload);
        StubServer.route(DOWNLOAD_PATH, CloudRoutes::download);
        StubServer.route(TAX_DISK_PATH, CloudRoutes::taxDisk);
        StubServer.route(CHECK_PATH, CloudRoutes::check);
    }

    /** {client_id, client_secret} (JSON body or query) to {access_token, token_type, expires_in}; 401 for an unknown client. */
    private static Object token(StubRequest request) {
        JSONObject body = request.json();
        String clientId = body.containsKey("client_id") ? body.getString("client_id") : request.query("client_id");
        String secret = body.containsKey("client_secret") ? body.getString("client_secret") : request.query("client_secret");
        if (clientId == null || secret == null || !secret.equals(CLIENTS.get(clientId))) {
            return error(401, "0401", "unknown client or wrong secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        answer.put("token_type", "bearer");
        answer.put("expires_in", TOKEN_SECONDS);
        return answer;
    }

    /** Whether the request carries an access_token that was issued and has not expired. */
    static boolean validToken(StubRequest request) {
        Long expiry = request.query("access_token") == null ? null : TOKENS.get(request.query("access_token"));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /**
     * Multipart "file" (with clientId, appGroup, ...) under a valid access_token: keeps the file and
     * answers {errcode "0000", data{fileId, fileName, size, originalUrl}}.
     */
    private static Object upload(StubRequest request) {
        if (!validToken(request)) {
            return error(200, "0401", "invalid access_token");
        }
        StubRequest.Part file = request.part("file");
        if (file == null) {
            return error(200, "0201", "no file part");
        }
        String fileId = UUID.randomUUID().toString().replace("-", "");
        FILES.put(fileId, file);
        JSONObject data = new JSONObject();
        data.put("fileId", fileId);
        data.put("fileName", file.fileName);
        data.put("size", file.data.length);
        data.put("originalUrl", StubServer.baseUrl() + DOWNLOAD_PATH + fileId);
        return StubServer.success(data);
    }

    /** The bytes of an uploaded file by its id; 404 when unknown. */
    private static Object download(StubRequest request) {
        StubRequest.Part file = FILES.get(request.getPath().substring(DOWNLOAD_PATH.length()));
        return file == null ? error(404, "0404", "no such file") : file.data;
    }

    /**
     * {invoiceCode, invoiceNo, invoiceDate, invoiceMoney, totalAmount, checkCode, invoiceType} under a
     * valid access_token, checked against TaxAuthority: {errcode "0000", data} with the invoice in
     * the cloud's names (cloud type code, "amount" for the amount without tax, goods lines under
     * "items"); "0009" for an unknown invoice, "0006" when the amount, the check code or the date
     * disagrees.
     */
    private static Object check(StubRequest request) {
        if (!validToken(request)) {
            return error(200, "0401", "invalid access_token");
        }
        JSONObject body = request.json();
        JSONObject invoice = TaxAuthority.find(body.getString("invoiceCode"), body.getString("invoiceNo"));
        if (invoice == null) {
            return error(200, CHECK_NOT_FOUND, "the tax authority has no such invoice");
        }
        if (!TaxAuthority.amountMatches(invoice, body.get("invoiceMoney"), body.get("totalAmount"))) {
            return error(200, CHECK_MISMATCH, "the amount does not agree with the invoice");
        }
        if (!TaxAuthority.codeAndDateMatch(invoice, body.get("checkCode"), body.get("invoiceDate"))) {
            return error(200, CHECK_MISMATCH, "the check code or the date does not agree with the invoice");
        }
        JSONObject data = new JSONObject(true);
        data.putAll(invoice);
        data.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType")));
        data.put("amount", invoice.get("invoiceAmount"));
        data.put("items", renameItems(invoice.getJSONArray("items"), "specModel", "specificationModel",
                "carrierDate", "invoiceDate", "airTime", "takePlaneTime"));
        return StubServer.success(data);
    }

    /** The goods lines with each key renamed as the pairs (standard name, channel name) say. */
    private static JSONArray renameItems(JSONArray items, String... renames) {
        JSONArray renamed = new JSONArray();
        if (items == null) {
            return renamed;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = new JSONObject(true);
            item.putAll(items.getJSONObject(i));
            for (int r = 0; r < renames.length; r += 2) {
                if (item.containsKey(renames[r])) {
                    item.put(renames[r + 1], item.remove(renames[r]));
                }
            }
            renamed.add(item);
        }
        return renamed;
    }

    /**
     * The tax-disk check {fpdm, fphm, fplx, kprq, je, jshj, jym} against TaxAuthority:
     * data{invoiceList[{invoiceInfo}]} with the invoice's standard fields, its tax-disk type code
     * (else the fplx sent), cancellationMark (Y for status 2, N for 0) and the goods lines under
     * "detailList"; "0009" for an unknown invoice, "0006" when the amount, the check code or the date
     * disagrees.
     */
    private static Object invoiceCheck(JSONObject sent) {
        JSONObject invoice = TaxAuthority.find(sent.getString("fpdm"), sent.getString("fphm"));
        if (invoice == null) {
            return error(200, CHECK_NOT_FOUND, "the tax authority has no such invoice");
        }
        if (!TaxAuthority.amountMatches(invoice, sent.get("je"), sent.get("jshj"))) {
            return error(200, CHECK_MISMATCH, "the amount does not agree with the invoice");
        }
        if (!TaxAuthority.codeAndDateMatch(invoice, sent.get("jym"), sent.get("kprq"))) {
            return error(200, CHECK_MISMATCH, "the check code or the date does not agree with the invoice");
        }
        JSONObject info = new JSONObject(true);
        info.putAll(invoice);
        String holytaxType = HolytaxInvoiceTypeEnum.getHolytaxType(invoice.getLong("invoiceType"));
        info.put("invoiceType", holytaxType == null ? sent.getString("fplx") : holytaxType);
        String status = invoice.getString("invoiceStatus");
        info.put("cancellationMark", status == null || "0".equals(status) ? "N" : "2".equals(status) ? "Y" : status);
        info.remove("items");
        info.put("detailList", renameItems(invoice.getJSONArray("items"), "airTime", "takePlaneTime"));
        JSONObject entry = new JSONObject();
        entry.put("invoiceInfo", info);
        JSONArray invoiceList = new JSONArray();
        invoiceList.add(entry);
        JSONObject data = new JSONObject();
        data.put("invoiceList", invoiceList);
        return StubServer.success(data);
    }

    /**
     * {method, taxNo, data}: answers {errcode, description, data} in the channel's fields: for
     * "jx.invoiceCheck" from TaxAuthority, for the deduction methods jx.rz.* from DeductRoutes.
     * Other methods answer success with the data that was sent.
     */
    private static Object taxDisk(StubRequest request) {
        JSONObject body = request.json();
        String method = body.getString("method");
        String taxNo = body.getString("taxNo");
        if (method == null || taxNo == null) {
            return error(200, "0201", "method and taxNo are required");
        }
        JSONObject sent = body.getJSONObject("data") == null ? new JSONObject() : body.getJSONObject("data");
        if ("jx.invoiceCheck".equals(method)) {
            return invoiceCheck(sent);
        }
        if (method.startsWith("jx.rz.")) {
            return DeductRoutes.taxDisk(method, taxNo, sent);
        }
        return StubServer.success(sent);
    }

    private static Object error(int status, String errcode, String description) {
        JSONObject answer = StubServer.answer(errcode, description, null);
        if (status == 200) {
            return answer;
        }
        return new StubServer.StubResponse(status, "application/json;charset=UTF-8",
                JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }
}
