/*
 * Exercises HttpUtil against the local StubServer. GET and JSON POST should carry custom headers
 * and the tenant from the request context, and a multipart form post should carry a file and its
 * fields through a proxy taken from the settings. A zip upload should add fields and headers drawn
 * from the settings. A timeout and a refused connection should each surface as a MsgException with
 * its own error code. Each test gets a fresh base URL with two routes: /echo reflects what
 * arrived, and /slow does the same after a one-second pause.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;
import kd.imc.rim.common.message.exception.MsgException;
import outside.server.StubRequest;
import outside.server.StubServer;

class HttpUtilTest {

    private String base;

    /** What the stand-in server saw of a request. */
    private static JSONObject seen(StubRequest request) {
        JSONObject seen = new JSONObject();
        seen.put("method", request.getMethod());
        seen.put("q", request.query("q"));
        seen.put("tenantId", request.header("tenantId"));
        seen.put("x-app", request.header("x-app"));
        seen.put("contentType", request.header("content-type"));
        // The body is left null when it is empty or when a file part is present, so multipart
        // bytes never show up as body text.
        seen.put("body", request.getBody().length == 0 || request.part("file") != null ? null : request.text());
        for (String name : new String[] {"file", "clientId", "delayDelMinuteTime", "snapshotFlag", "flag"}) {
            StubRequest.Part part = request.part(name);
            if (part != null) {
                // A file part is reported as "fileName:content", so "a.pdf" holding "pdf-bytes"
                // gives "a.pdf:pdf-bytes". A plain field gives just its text. Parts that are
                // absent are left out, so reading them gives null.
                seen.put(name, part.fileName != null ? part.fileName + ":" + part.text() : part.text());
            }
        }
        return seen;
    }

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        base = StubServer.start();
        StubServer.route("/echo", HttpUtilTest::seen);
        StubServer.route("/slow", request -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return seen(request);
        });
        // The tenant is set on this thread's context. The JSON post below is expected to send it
        // as the tenantId header.
        RequestContext.get().setTenantId("tenant-a");
    }

    @Test
    void getAndPostJsonCarryHeadersAndTheTenant() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-app", "rim");
        JSONObject got = JSONObject.parseObject(HttpUtil.doGet(base + "/echo?q=1", null, headers));
        assertEquals("GET", got.getString("method"));
        assertEquals("1", got.getString("q"));
        assertEquals("rim", got.getString("x-app"));

        JSONObject posted = JSONObject.parseObject(HttpUtil.doPostJson(base + "/echo", null, headers, "{\"a\":1}"));
        assertEquals("{\"a\":1}", posted.getString("body"));
        assertEquals("application/json", posted.getString("contentType"));
        assertEquals("tenant-a", posted.getString("tenantId"));
        // A path with no route gives null from doGet, not a MsgException like the failures tested
        // below.
        assertNull(HttpUtil.doGet(base + "/missing", null));
    }

    @Test
    void formDataSendsTheFileAndTheFieldsThroughTheConfiguredProxy() throws Exception {
        // The port is the text after the last colon of the base URL, so a base ending in ":54321"
        // gives "54321".
        String port = base.substring(base.lastIndexOf(':') + 1);
        // The proxy setting maps the host files.invalid to the server's port. A host under
        // .invalid never resolves, so an answer can only come back if the request really goes
        // through the proxy.
        ImcConfigUtil.putCache("bdm_http_proxy", "files.invalid", "127.0.0.1:" + port);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("clientId", "c1");
        // A Boolean field value is sent as its text, so TRUE arrives as "true".
        body.put("flag", Boolean.TRUE);
        JSONObject got = JSONObject.parseObject(HttpUtil.postFormData("http://files.invalid/echo",
                HttpUtil.getProxy("http://files.invalid/echo", null), null,
                new ByteArrayInputStream("pdf-bytes".getBytes(StandardCharsets.UTF_8)), "a.pdf", body, 5000, 5000));
        assertEquals("a.pdf:pdf-bytes", got.getString("file"));
        assertEquals("c1", got.getString("clientId"));
        assertEquals("true", got.getString("flag"));
    }

    @Test
    void zipUploadSendsTheSettingsAndTheConfiguredHeaders() throws Exception {
        // The cache setting of 30 is expected back as the delayDelMinuteTime field. The header
        // setting is keyed by the path "/echo" and should add x-app. snapshotFlag arrives as
        // "true" although the call never passes it.
        ImcConfigUtil.putCache("rim_bill_match", "temp_file_cache", "30");
        ImcConfigUtil.putCache("request_header_config", "/echo", "{\"x-app\":\"from-settings\"}");
        JSONObject got = HttpUtil.uploadZipFile(base + "/echo", null,
                new ByteArrayInputStream("zip".getBytes(StandardCharsets.UTF_8)), "lines.pdf", null, "client-9");
        assertEquals("lines.pdf:zip", got.getString("file"));
        assertEquals("client-9", got.getString("clientId"));
        assertEquals("30", got.getString("delayDelMinuteTime"));
        assertEquals("true", got.getString("snapshotFlag"));
        assertEquals("from-settings", got.getString("x-app"));
    }

    @Test
    void failuresBecomeMessageCodes() throws Exception {
        MsgException timeout = assertThrows(MsgException.class,
                () -> HttpUtil.doPostJson(base + "/slow", null, null, "{}", 2000, 200));
        assertEquals("1022", timeout.getErrorCode());
        int closedPort;
        // An ephemeral loopback port is taken and then closed when the try block ends. Connecting
        // to it is then expected to be refused, which must give code 1021.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String closed = "http://localhost:" + closedPort + "/echo";
        MsgException refused = assertThrows(MsgException.class, () -> HttpUtil.doPostJson(closed, null, null, "{}"));
        assertEquals("1021", refused.getErrorCode());
    }
}
