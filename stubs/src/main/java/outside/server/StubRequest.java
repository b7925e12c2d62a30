/* Stand-in for the outside servers: one request to the stand-in server, its query, headers, JSON body and multipart parts. */
package outside.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class StubRequest {

    private final String method;
    private final String path;
    private final Map<String, String> query = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private final byte[] body;
    private final Map<String, Part> parts = new LinkedHashMap<>();

    StubRequest(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        // Header names are lowercased and only the first value sent under each name is kept,
        // whereas the HttpExchange request headers hold every value of a name in a list.
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        body = exchange.getRequestBody().readAllBytes();
        String type = header("content-type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readParts(type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body at its boundary into named parts. */
    private void readParts(String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String partHeaders = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Part part = new Part(attribute(partHeaders, "name"), attribute(partHeaders, "filename"),
                    Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            parts.put(part.name, part);
            start = next;
        }
    }

    private static String attribute(String partHeaders, String name) {
        String key = " " + name + "=\"";
        int at = partHeaders.indexOf(key);
        return at < 0 ? null : partHeaders.substring(at + key.length(), partHeaders.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String query(String name) {
        return query.get(name);
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    public byte[] getBody() {
        return body;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; an empty body gives an empty object. */
    public JSONObject json() {
        return body.length == 0 ? new JSONObject() : JSON.parseObject(text());
    }

    public Part part(String name) {
        return parts.get(name);
    }

    /** One part of a multipart body: a form field, or a file with its name. */
    public static final class Part {

        public final String name;
        public final String fileName;
        public final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
