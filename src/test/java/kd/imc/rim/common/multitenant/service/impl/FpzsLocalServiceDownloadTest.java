/*
 * Tests the output-invoice download against the tax-authority stub: an apply starts a batch, and
 * the result call reports that batch's status until polling has finished. Each test starts with
 * the store, the route recorder and the issued invoices cleared. Stopping one batch must not
 * affect a later batch for the same request.
 */
package kd.imc.rim.common.multitenant.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;
import kd.imc.rim.common.Fixtures;
import outside.server.FpzsRoutes;
import outside.server.TaxAuthority;

/** The output-invoice download: the apply, then the result its polling writes to the batch's log. */
class FpzsLocalServiceDownloadTest {

    /**
     * One service instance is shared by all calls in a test; the batch state lives in the store
     * and the stubs, not in this object.
     */
    private final FpzsLocalService service = new FpzsLocalService();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        FpzsRoutes.clear();
        TaxAuthority.clear();
        Fixtures.connectChannels();
    }

    private static JSONObject data(Map<String, Object> result) {
        // Fails on any errcode other than "0000" and shows the whole result in the message, so a
        // failed step reports its own cause.
        assertEquals("0000", result.get("errcode"), String.valueOf(result));
        return (JSONObject) result.get("data");
    }

    @Test
    void applyReachesSuccessWithTheIssuedCountAndAStoppedBatchFails() throws InterruptedException {
        for (String invoiceNo : new String[] {"04519001", "04519002"}) {
            TaxAuthority.issue(Fixtures.specialInvoice().fluentPut("invoiceNo", invoiceNo).fluentPut("salerTaxNo", Fixtures.TAX_NO));
        }
        // The third invoice is dated 2026-12-01, outside the 2026-11-01 to 2026-11-30 window
        // below, so only the first two are counted: totalNum and successNum are both 2.
        TaxAuthority.issue(Fixtures.specialInvoice().fluentPut("invoiceNo", "04519003").fluentPut("salerTaxNo", Fixtures.TAX_NO)
                .fluentPut("invoiceDate", "2026-12-01"));
        JSONObject apply = new JSONObject().fluentPut("invoiceType", "4").fluentPut("taxNo", Fixtures.TAX_NO)
                .fluentPut("firstDate", "2026-11-01").fluentPut("endDate", "2026-11-30").fluentPut("orgId", Fixtures.ORG);
        // The first batch is stopped straight after its apply, before polling has finished it.
        JSONObject stopped = data(service.outInvoiceApply(apply));
        data(service.stopInvoiceDownload(stopped));
        JSONObject done = data(service.outInvoiceApply(apply));
        JSONObject result = data(service.outInvoiceDownloadResult(done));
        // Polls every 100 ms while the status is "wait", for at most 10 seconds, then checks
        // whatever status was last read.
        for (long end = System.currentTimeMillis() + 10000; "wait".equals(result.getString("status"))
                && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
            result = data(service.outInvoiceDownloadResult(done));
        }
        assertEquals("success", result.getString("status"), result.toString());
        assertEquals("2", result.getString("totalNum"));
        assertEquals("2", result.getString("successNum"));
        // The stopped batch still reports fail after the second batch, built from the same
        // request, has succeeded.
        assertEquals("fail", data(service.outInvoiceDownloadResult(stopped)).getString("status"));
    }
}
