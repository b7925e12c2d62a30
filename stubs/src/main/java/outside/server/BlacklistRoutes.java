/*
 * Stand-in for the invoice cloud's tax blacklist (the event handler path, eventType 40): the
 * entries the cloud holds, each with the day it last changed, answered page by page.
 */
package outside.server;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

public final class BlacklistRoutes {

    private static final String SYNC_EVENT = "40";
    private static final Map<String, JSONObject> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    private BlacklistRoutes() {
    }

    public static void register() {
        RecognitionRoutes.onEvent(SYNC_EVENT, BlacklistRoutes::sync);
    }

    /** An entry the cloud holds (uniqueId, qymc, nsrsbh, caseNature, ...), changed last on updateTime ("yyyy-MM-dd"); replaces the one of its uniqueId. */
    public static void publish(String updateTime, JSONObject entry) {
        ENTRIES.put(entry.getString("uniqueId"), entry.clone().fluentPut("updateTime", updateTime));
    }

    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * {syncFlag "FULL"|"INCR", updateTime, pageSize, pageNum}: {errcode "0000", data: the page of
     * entries}, every entry for FULL, for INCR those changed on or after updateTime (all without it).
     */
    private static Object sync(StubRequest request) {
        JSONObject body = request.json();
        int pageSize = body.getIntValue("pageSize");
        int pageNum = Math.max(1, body.getIntValue("pageNum"));
        if (pageSize <= 0) {
            return StubServer.answer("0002", "pageSize is required", null);
        }
        Date since = "INCR".equals(body.getString("syncFlag")) ? TypeUtils.castToDate(body.get("updateTime")) : null;
        JSONArray matching = new JSONArray();
        for (JSONObject entry : ENTRIES.values().toArray(new JSONObject[0])) {
            if (since == null || !TypeUtils.castToDate(entry.get("updateTime")).before(since)) {
                matching.add(entry.clone());
            }
        }
        int from = Math.min(matching.size(), (pageNum - 1) * pageSize);
        return StubServer.answer("0000", "success", new JSONArray(matching.subList(from, Math.min(matching.size(), from + pageSize))));
    }

}
