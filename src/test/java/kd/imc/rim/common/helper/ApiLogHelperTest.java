/*
 * Checks how ApiLogHelper writes bdm_api_log rows. asyncSaveLog writes in the background, keeps
 * only message types that are built in or listed in save_log_msg_types, and masks the access_token
 * value in the URL. saveLog writes at once and keeps the response and the trace id in their own
 * columns.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;

class ApiLogHelperTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    /**
     * Polls up to 100 times, 20 ms apart (about two seconds), for the row whose request column
     * equals the text, because asyncSaveLog returns before the row exists.
     */
    private static DynamicObject awaitLog(String request) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            DynamicObject row = QueryServiceHelper.queryOne("bdm_api_log", "request,requesturl,response_tag",
                    new QFilter("request", "=", request).toArray());
            if (row != null) {
                return row;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no log for " + request);
    }

    @Test
    void logsTheListedAndConfiguredTypesWithTheTokenMasked() throws Exception {
        long start = System.currentTimeMillis();
        ApiLogHelper.asyncSaveLog("select", "http://cloud/fpdk?access_token=tok123&x=1", "{}", "{\"ok\":1}", start,
                "msg_shuipan");
        // This type is neither built in nor configured, so it must leave no row; the count of two
        // further down checks this.
        ApiLogHelper.asyncSaveLog("unlisted", "http://cloud/other", "{}", "{}", start, "never_listed");
        DynamicObject row = awaitLog("select");
        // Only the token value becomes ***; the parameter name and x=1 are kept.
        assertEquals("http://cloud/fpdk?access_token=***&x=1", row.getString("requesturl"));
        assertEquals("{\"ok\":1}", row.getString("response_tag"));

        // Adding custom_type to the config lets that type be logged, so the config is read on each
        // call.
        ImcConfigUtil.putCache("rim_config", "save_log_msg_types", "custom_type,other");
        ApiLogHelper.asyncSaveLog("configured", "http://cloud/other", "{}", "{}", start, "custom_type");
        awaitLog("configured");
        DynamicObjectCollection logs = QueryServiceHelper.query("bdm_api_log", "request", null);
        assertEquals(2, logs.size());

        // a saved row keeps the response and the trace id in their own columns
        ApiLogHelper.saveLog("traced", "http://cloud/fpdk", "{}", "{\"ok\":2}", start, "trace-1");
        DynamicObject traced = QueryServiceHelper.queryOne("bdm_api_log", "response,traceid",
                new QFilter("request", "=", "traced").toArray());
        assertEquals("{\"ok\":2}", traced.getString("response"));
        assertEquals("trace-1", traced.getString("traceid"));
    }
}
