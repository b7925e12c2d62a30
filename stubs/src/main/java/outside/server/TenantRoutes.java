/*
 * Stand-in for the remote tenant of a multi-tenant installation (settings rim_multitenant point
 * here): it keeps the files copied to it and answers the recognise-and-check open API from the
 * invoice a file carries in plain form, a marker "RECOG:{...}" (standard invoice JSON) in its bytes.
 */
package outside.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class TenantRoutes {

    public static final String BASE = "/tenant";

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private TenantRoutes() {
    }

    public static void register() {
        StubServer.route(BASE + "/file/upload", TenantRoutes::upload);
        StubServer.route(BASE + "/RecognitionCheckRemoteApiImpl", TenantRoutes::recognitionCheck);
    }

    /** {errcode, data{url}}: the remote url of the copied file. */
    private static Object upload(StubRequest request) {
        StubRequest.Part file = request.part("file");
        if (file == null) {
            return new JSONObject().fluentPut("errcode", "0201").fluentPut("description", "no file part");
        }
        String url = "remote/" + file.fileName;
        FILES.put(url, file.data);
        return new JSONObject().fluentPut("errcode", "0000").fluentPut("data", new JSONObject().fluentPut("url", url));
    }

    /** {errcode, description, data: the invoice the file shows, with the remote serialNo and image url}. */
    private static Object recognitionCheck(StubRequest request) {
        JSONObject param = request.json().getJSONObject("param");
        String url = param == null ? null : param.getString("fileUrl");
        byte[] content = url == null ? null : FILES.get(url);
        String text = content == null ? "" : new String(content, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(RecognitionRoutes.MARKER);
        if (at < 0) {
            return new JSONObject().fluentPut("errcode", "0002").fluentPut("description", "nothing recognised in " + url);
        }
        String json = new String(text.substring(at + RecognitionRoutes.MARKER.length()).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        JSONObject invoice = JSON.parseObject(json);
        invoice.put("serialNo", UUID.randomUUID().toString().replace("-", ""));
        invoice.put("imageUrl", url);
        invoice.put("fileName", param.getString("fileName"));
        return new JSONObject().fluentPut("errcode", "0000").fluentPut("description", "success")
                .fluentPut("data", new JSONArray().fluentAdd(invoice));
    }
}
