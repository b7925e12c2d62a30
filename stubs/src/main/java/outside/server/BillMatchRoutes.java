/*
 * Stand-in for the matching engine (the invoice cloud's line-matching service and its private
 * deployment): apply reads the two CSV files at the URLs sent (invoice lines as targets, in-stock
 * bill lines as candidates), pairs each invoice line with bill lines of the same product name whose
 * amount, quantity and unit price lie within the tolerances sent, and keeps the result under a new
 * task id; query answers the task's state and result. A file that cannot be downloaded or a line
 * without an id or value to match on makes the task FAILED.
 */
package outside.server;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class BillMatchRoutes {

    public static final String APPLY_PATH = "/ai/knowledge/nlpService/item/match/push";
    public static final String QUERY_PATH = "/ai/knowledge/nlpService/item/match/query";
    public static final String PRIVATE_APPLY_PATH = "/nlpService/item/match/push";
    public static final String PRIVATE_QUERY_PATH = "/nlpService/item/match/query";

    private static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();
    private static final List<JSONObject> APPLIED = new ArrayList<>();

    private BillMatchRoutes() {
    }

    public static void register() {
        StubServer.route(APPLY_PATH, r -> CloudRoutes.validToken(r) ? apply(r) : StubServer.answer("0401", "invalid access_token", null));
        StubServer.route(QUERY_PATH, r -> CloudRoutes.validToken(r) ? query(r) : StubServer.answer("0401", "invalid access_token", null));
        StubServer.route(PRIVATE_APPLY_PATH, BillMatchRoutes::apply);
        StubServer.route(PRIVATE_QUERY_PATH, BillMatchRoutes::query);
    }

    /** The apply requests received so far (path and body), oldest first. */
    public static synchronized List<JSONObject> applied() {
        return new ArrayList<>(APPLIED);
    }

    /** {targetUrl, candidateUrl, settings} to {errcode "0000", data{taskId}}; "0201" without both urls. */
    private static Object apply(StubRequest request) {
        JSONObject body = request.json();
        synchronized (BillMatchRoutes.class) {
            JSONObject seen = new JSONObject();
            seen.put("path", request.getPath());
            seen.put("body", body);
            APPLIED.add(seen);
        }
        String targetUrl = body.getString("targetUrl");
        String candidateUrl = body.getString("candidateUrl");
        if (isEmpty(targetUrl) || isEmpty(candidateUrl)) {
            return StubServer.answer("0201", "targetUrl and candidateUrl are required", null);
        }
        JSONObject settings = body.getJSONObject("settings") == null ? new JSONObject() : body.getJSONObject("settings");
        JSONObject task = new JSONObject();
        try {
            task.put("status", "COMPLETED");
            task.put("result", match(read(targetUrl), read(candidateUrl), settings));
        } catch (IllegalStateException e) {
            task.put("status", "FAILED");
            task.put("error", e.getMessage());
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        TASKS.put(taskId, task);
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        return StubServer.success(data);
    }

    /** {taskId} to {errcode "0000", data{taskId, status, result | error}}; "0202" for an unknown task. */
    private static Object query(StubRequest request) {
        String taskId = request.json().getString("taskId");
        JSONObject task = taskId == null ? null : TASKS.get(taskId);
        if (task == null) {
            return StubServer.answer("0202", "unknown taskId " + taskId, null);
        }
        JSONObject data = new JSONObject();
        data.putAll(task);
        data.put("taskId", taskId);
        return StubServer.success(data);
    }

    /**
     * Each target line (in file order) takes the first unused candidate line of the same product
     * name within tolerance, else all unused candidates of that name together when their sums are.
     */
    private static JSONObject match(List<Map<String, String>> targets, List<Map<String, String>> candidates,
            JSONObject settings) {
        List<String[]> checks = new ArrayList<>();
        addCheck(checks, settings, "amount", "amountTolerance", "amountToleranceType");
        addCheck(checks, settings, "quantity", "quantityTolerance", "quantityToleranceType");
        addCheck(checks, settings, "unit_price", "priceTolerance", "priceToleranceType");
        if (checks.isEmpty()) {
            String field = "1".equals(settings.getString("matchMode")) ? "quantity" : "amount";
            checks.add(new String[] {field, "0", "1"});
        }
        for (Map<String, String> line : targets) {
            validate(line, "target", checks);
        }
        for (Map<String, String> line : candidates) {
            validate(line, "candidate", checks);
        }
        Set<Integer> used = new HashSet<>();
        Set<Object> docIds = new LinkedHashSet<>();
        JSONArray details = new JSONArray();
        for (Map<String, String> target : targets) {
            List<Integer> sameName = new ArrayList<>();
            for (int i = 0; i < candidates.size(); i++) {
                if (!used.contains(i) && name(target).equals(name(candidates.get(i)))) {
                    sameName.add(i);
                }
            }
            List<Integer> chosen = null;
            for (Integer i : sameName) {
                if (within(target, List.of(candidates.get(i)), checks)) {
                    chosen = List.of(i);
                    break;
                }
            }
            if (chosen == null && sameName.size() > 1) {
                List<Map<String, String>> all = new ArrayList<>();
                sameName.forEach(i -> all.add(candidates.get(i)));
                chosen = within(target, all, checks) ? sameName : null;
            }
            if (chosen == null) {
                continue;
            }
            JSONArray items = new JSONArray();
            for (Integer i : chosen) {
                used.add(i);
                Map<String, String> candidate = candidates.get(i);
                JSONObject item = new JSONObject();
                item.put("candidateDocId", number(candidate.get("doc_id")));
                item.put("candidateItemId", candidate.get("item_id"));
                items.add(item);
                docIds.add(number(candidate.get("doc_id")));
            }
            JSONObject detail = new JSONObject();
            detail.put("targetItemId", target.get("item_id"));
            detail.put("candidateItem", items);
            details.add(detail);
        }
        JSONObject result = new JSONObject();
        result.put("matchDocIds", new JSONArray(new ArrayList<>(docIds)));
        result.put("matchDetails", details);
        return result;
    }

    private static void addCheck(List<String[]> checks, JSONObject settings, String field, String value, String type) {
        if (settings.get(value) != null) {
            checks.add(new String[] {field, settings.getString(value), settings.getString(type)});
        }
    }

    private static void validate(Map<String, String> line, String file, List<String[]> checks) {
        if (isEmpty(line.get("item_id"))) {
            throw new IllegalStateException("a " + file + " line has no item_id");
        }
        boolean any = false;
        for (String[] check : checks) {
            any |= !isEmpty(line.get(check[0]));
        }
        if (!any) {
            throw new IllegalStateException(file + " line " + line.get("item_id") + " has nothing to match on");
        }
    }

    /**
     * Whether every checked field lies within its tolerance ("0" a fraction of the target's value,
     * "1" absolute): amount and quantity as the candidates' sums, unit price line by line.
     */
    private static boolean within(Map<String, String> target, List<Map<String, String>> candidates, List<String[]> checks) {
        for (String[] check : checks) {
            BigDecimal wanted = decimal(target.get(check[0]));
            if (wanted == null) {
                return false;
            }
            BigDecimal tolerance = decimal(check[1]) == null ? BigDecimal.ZERO : decimal(check[1]);
            BigDecimal allowed = "0".equals(check[2]) ? wanted.abs().multiply(tolerance) : tolerance;
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, String> candidate : candidates) {
                BigDecimal value = decimal(candidate.get(check[0]));
                if (value == null || "unit_price".equals(check[0]) && wanted.subtract(value).abs().compareTo(allowed) > 0) {
                    return false;
                }
                sum = sum.add(value);
            }
            if (!"unit_price".equals(check[0]) && wanted.subtract(sum).abs().compareTo(allowed) > 0) {
                return false;
            }
        }
        return true;
    }

    /** The product name without a leading "*category*" and blanks, for comparison. */
    private static String name(Map<String, String> line) {
        String name = line.get("product_name") == null ? "" : line.get("product_name").trim();
        if (name.startsWith("*") && name.indexOf('*', 1) > 0) {
            name = name.substring(name.indexOf('*', 1) + 1);
        }
        return name.replaceAll("\\s+", "").toLowerCase();
    }

    /** Downloads a CSV file and reads it into rows keyed by the header's column names. */
    private static List<Map<String, String>> read(String url) {
        byte[] data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("cannot download " + url + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                data = in.readAllBytes();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot download " + url + ": " + e.getMessage());
        }
        List<List<String>> records = parseCsv(new String(data, StandardCharsets.UTF_8));
        if (records.isEmpty()) {
            throw new IllegalStateException("empty file " + url);
        }
        List<String> header = records.get(0);
        List<Map<String, String>> rows = new ArrayList<>();
        for (List<String> record : records.subList(1, records.size())) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.size() && i < record.size(); i++) {
                row.put(header.get(i), record.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** RFC 4180 records: fields split by commas, quoted fields may hold commas, doubled quotes and line breaks. */
    private static List<List<String>> parseCsv(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                record.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(field.toString());
                field.setLength(0);
                records.add(record);
                record = new ArrayList<>();
            } else {
                field.append(c);
            }
        }
        if (field.length() > 0 || !record.isEmpty()) {
            record.add(field.toString());
            records.add(record);
        }
        return records;
    }

    private static BigDecimal decimal(String text) {
        try {
            return isEmpty(text) ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object number(String text) {
        BigDecimal value = decimal(text);
        return value == null ? text : value.longValue();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

}
