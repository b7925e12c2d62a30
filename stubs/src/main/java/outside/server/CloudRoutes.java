/*
 * Stand-in for the invoice cloud / tax-disk channel: the routes of StubServer that the module's
 * clients (AwsFpyService, HttpUtil.uploadZipFile, AisinoService) call. Every answer is computed
 * from the request and from what the routes hold: registered clients, issued tokens, uploaded
 * files and the tax-disk state per tax number.
 */
package outside.server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class CloudRoutes {

    public static final String TOKEN_PATH = "/base/oauth/token";
    public static final String UPLOAD_PATH = "/doc/api/file/upload";
    public static final String DOWNLOAD_PATH = "/doc/api/file/download/";
    public static final String TAX_DISK_PATH = "/taxdisk/entry";

    private static final int TOKEN_SECONDS = 7200;

    private static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, StubRequest.Part> FILES = new ConcurrentHashMap<>();
    private static final Map<String, TaxDisk> TAX_DISKS = new ConcurrentHashMap<>();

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

    private static boolean validToken(StubRequest request) {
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
        return success(data);
    }

    /** The bytes of an uploaded file by its id; 404 when unknown. */
    private static Object download(StubRequest request) {
        StubRequest.Part file = FILES.get(request.getPath().substring(DOWNLOAD_PATH.length()));
        return file == null ? error(404, "0404", "no such file") : file.data;
    }

    /**
     * {method, taxNo, data}: answers {errcode, description, data} in the channel's fields, from the
     * tax number's state (statistics made or cancelled, confirmed, invoices selected). Methods it
     * does not model answer success with the data that was sent.
     */
    private static Object taxDisk(StubRequest request) {
        JSONObject body = request.json();
        String method = body.getString("method");
        String taxNo = body.getString("taxNo");
        if (method == null || taxNo == null) {
            return error(200, "0201", "method and taxNo are required");
        }
        JSONObject sent = body.getJSONObject("data") == null ? new JSONObject() : body.getJSONObject("data");
        TaxDisk disk = TAX_DISKS.computeIfAbsent(taxNo, k -> new TaxDisk());
        Date now = new Date();
        String period = new SimpleDateFormat("yyyyMM").format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        JSONObject data = new JSONObject();
        synchronized (disk) {
            switch (method) {
                case "jx.rz.info.timeQuery":
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    data.put("dqssq", period);
                    data.put("gxkssj", new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    data.put("ssqjssj", new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
                    break;
                case "jx.rz.cert.statRequest":
                    disk.statTime = "0".equals(sent.getString("tjbz")) ? null : time;
                    disk.confirmTime = null;
                    data.put("batchNo", sent.getString("batchNo"));
                    break;
                case "jx.rz.cert.certRequest":
                    if (disk.statTime == null) {
                        return error(200, "0204", "no statistics to confirm");
                    }
                    disk.confirmTime = time;
                    data.put("batchNo", sent.getString("batchNo"));
                    break;
                case "jx.rz.info.stateQuery":
                    data.put("dqssq", period);
                    data.put("tjbz", disk.statTime == null ? "00" : "04");
                    data.put("qmbz", disk.confirmTime == null ? "00" : "02");
                    data.put("sqtjsj", disk.statTime);
                    data.put("tjwcsj", disk.statTime);
                    data.put("qrqmsj", disk.confirmTime);
                    break;
                case "jx.rz.cert.statQuery":
                    data.put("ssq", period);
                    data.put("tjzt", disk.statTime == null ? "0" : "1");
                    data.put("tjsj", disk.statTime);
                    break;
                case "jx.rz.cert.certQuery":
                    data.put("ssq", period);
                    data.put("qrzt", disk.confirmTime == null ? "0" : "1");
                    data.put("qrsj", disk.confirmTime);
                    break;
                case "jx.rz.select.request":
                    List<JSONObject> rows = new ArrayList<>();
                    JSONArray sentRows = sent.getJSONArray("data") == null ? new JSONArray() : sent.getJSONArray("data");
                    for (int i = 0; i < sentRows.size(); i++) {
                        JSONObject row = (JSONObject) sentRows.getJSONObject(i).clone();
                        row.put("failReason", "01");
                        row.put("wcsj", time);
                        rows.add(row);
                        disk.selected.add(row);
                    }
                    disk.batches.put(String.valueOf(sent.getString("batchNo")), rows);
                    data.put("batchNo", sent.getString("batchNo"));
                    data.put("contentRows", rows.size());
                    break;
                case "jx.rz.select.query":
                    List<JSONObject> batch = disk.batches.get(String.valueOf(sent.getString("batchNo")));
                    if (batch == null) {
                        return error(200, "0202", "unknown batchNo " + sent.getString("batchNo"));
                    }
                    data.put("invoicesData", new JSONArray(new ArrayList<>(batch)));
                    break;
                case "jx.rz.invoices.mainQuery.new":
                case "jx.rz.invoicesQuery":
                    JSONArray found = new JSONArray();
                    for (JSONObject row : disk.selected) {
                        if (matches(row, sent, "fpdm") && matches(row, sent, "fphm") && matches(row, sent, "jkshm")) {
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
        return success(data);
    }

    private static boolean matches(JSONObject row, JSONObject filter, String key) {
        String wanted = filter.getString(key);
        return wanted == null || wanted.isEmpty() || wanted.equals(row.getString(key));
    }

    private static JSONObject success(JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", "0000");
        answer.put("description", "success");
        answer.put("data", data);
        return answer;
    }

    private static Object error(int status, String errcode, String description) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        if (status == 200) {
            return answer;
        }
        return new StubServer.StubResponse(status, "application/json;charset=UTF-8",
                JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** What the tax-disk channel holds for one tax number. */
    private static final class TaxDisk {
        private String statTime;
        private String confirmTime;
        private final List<JSONObject> selected = new ArrayList<>();
        private final Map<String, List<JSONObject>> batches = new ConcurrentHashMap<>();
    }
}
