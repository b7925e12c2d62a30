/*
 * Checks the tax blacklist sync from start to end, using the in-memory store and a feed that the
 * test publishes to. A full sync is expected to load every published entry. An incremental sync
 * with a cut-off time is then expected to take in only later entries, updating the row with a
 * matching unique id in place and adding the new one. The helpers build one feed entry and run one
 * sync. The test clears the store and the feed first, so the expected counts of 3 and then 4 start
 * from zero.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.BlacklistRoutes;

class TaxBlacklistSynServiceTest {

    /**
     * The tax number is derived from the unique id, so "A" gives "9133A" and each id keeps one tax
     * number across its republications.
     */
    private static JSONObject entry(String uniqueId, String company, String caseNature) {
        return new JSONObject().fluentPut("uniqueId", uniqueId).fluentPut("qymc", company).fluentPut("nsrsbh", "9133" + uniqueId)
                .fluentPut("caseNature", caseNature).fluentPut("reportTime", "2026-10-01");
    }

    /**
     * A full sync passes null as updateTime. An incremental sync passes the cut-off that decides
     * which published entries count.
     */
    private static void sync(String flag, String updateTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("syncFlag", flag);
        params.put("updateTime", updateTime);
        new TaxBlacklistSynService().startSyn(params);
    }

    @Test
    void fullSyncReplacesTheListAndIncrementalSyncUpdatesAndAddsByTime() {
        // The store and the published routes are static and shared by every test, so rows left
        // from earlier runs would change the counts asserted below.
        MemoryStore.clear();
        BlacklistRoutes.clear();
        Fixtures.connectChannels();
        ImcConfigUtil.putCache("rim_blacklist", "sync_size", "2");
        BlacklistRoutes.publish("2026-11-01", entry("A", "甲公司", "虚开发票"));
        BlacklistRoutes.publish("2026-11-02", entry("X", "乙公司", "偷税"));
        BlacklistRoutes.publish("2026-11-20", entry("B", "丙公司", "偷税"));
        sync("FULL", null);
        // There is one row per distinct unique id published so far: A, X and B give 3.
        assertEquals(3, QueryServiceHelper.query("rim_black_list_data", "id", null).size());

        // B comes back with a different case nature, and C is new.
        BlacklistRoutes.publish("2026-11-25", entry("B", "丙公司", "逃避追缴欠税"));
        BlacklistRoutes.publish("2026-11-25", entry("C", "丁公司", "骗取出口退税"));
        // The cut-off lies after the three earlier publish times and before these two, so only B
        // and C are read. B matches an existing row and C is added, giving 3 + 1 = 4, not 5.
        sync("INCR", "2026-11-21");
        assertEquals(4, QueryServiceHelper.query("rim_black_list_data", "id", null).size());
        assertEquals("逃避追缴欠税", QueryServiceHelper.queryOne("rim_black_list_data", "case_nature",
                new QFilter("unique_id", "=", "B").toArray()).getString("case_nature"));
        // The incremental sync must also record its update time in the settings.
        assertNotNull(ImcConfigUtil.getValue("rim_syn_taxblacklist", "updatetime"));
    }
}
