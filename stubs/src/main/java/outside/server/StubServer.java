/*
 * Stand-in for the outside servers the module calls (the invoice cloud, the tax-disk channel, the
 * image system, the business systems): one HTTP server on a free port of 127.0.0.1. Each path is
 * answered by a route computed from the request and from what the routes were given before.
 * Settings point the module's clients at baseUrl().
 */
package outside.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    private static final Map<String, Function<StubRequest, Object>> ROUTES = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once and returns its base URL, such as http://127.0.0.1:41234. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stand-in server", e);
            }
            server.createContext("/", StubServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            CloudRoutes.register();
            BlacklistRoutes.register();
            TenantRoutes.register();
            RecognitionRoutes.register();
            DeductRoutes.register();
            ExpenseRoutes.register();
            BillMatchRoutes.register();
            FpzsRoutes.register();
            TempFileRoutes.register();
        }
        return baseUrl();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Answers requests whose path is {@code path}, or starts with it when it ends with "/". The
     * answer is sent as JSON, or as it is when it is a byte[] or a StubResponse.
     */
    public static void route(String path, Function<StubRequest, Object> answer) {
        ROUTES.put(path, answer);
    }

    private static Function<StubRequest, Object> find(String path) {
        Function<StubRequest, Object> answer = ROUTES.get(path);
        if (answer == null) {
            for (Map.Entry<String, Function<StubRequest, Object>> route : ROUTES.entrySet()) {
                if (route.getKey().endsWith("/") && path.startsWith(route.getKey())) {
                    return route.getValue();
                }
            }
        }
        return answer;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            StubRequest request = new StubRequest(exchange);
            Function<StubRequest, Object> answer = find(request.getPath());
            StubResponse response;
            if (answer == null) {
                response = new StubResponse(404, "text/plain", ("no route " + request.getPath()).getBytes(StandardCharsets.UTF_8));
            } else {
                Object body = answer.apply(request);
                response = body instanceof StubResponse ? (StubResponse) body
                        : body instanceof byte[] ? new StubResponse(200, "application/octet-stream", (byte[]) body)
                        : new StubResponse(200, "application/json;charset=UTF-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        } catch (RuntimeException e) {
            byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, text.length);
            exchange.getResponseBody().write(text);
        }
    }

    /** The outside servers' JSON answer: errcode, description and, when given, data. */
    public static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    /** A successful answer carrying data. */
    public static JSONObject success(Object data) {
        return answer("0000", "success", data);
    }

    /** An answer with its own status and content type. */
    public static final class StubResponse {

        private final int status;
        private final String contentType;
        private final byte[] body;

        public StubResponse(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
