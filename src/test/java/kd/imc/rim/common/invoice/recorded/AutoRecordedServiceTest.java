/*
 * Drives AutoRecordedService end to end against the simulated tax authority and deduction channel.
 * Each test saves invoices set up as recordable, runs the service with an operate type, and checks
 * the select logs and invoice recording states it leaves. setUp clears the store and both
 * simulated servers, fixes the tenant and selects channel 5; one test switches to channel 4. run
 * also executes, synchronously, the per-log task for each log left with handle_status 3, so
 * assertions see finished results.
 */
package kd.imc.rim.common.invoice.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSingleServiceTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.DeductRoutes;
import outside.server.LeqiDeduct;
import outside.server.TaxAuthority;

class AutoRecordedServiceTest {

    /**
     * Invoice date and account date both fall on the current day; this value is computed once when
     * the class loads.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        LeqiDeduct.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        Fixtures.channel("5");
    }

    /** An invoice of the org booked today, not recorded; issued by the tax authority unless unknown. */
    private static void recordable(String invoiceNo, boolean issued) {
        JSONObject invoice = Fixtures.specialInvoice();
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceDate", TODAY);
        if (issued) {
            // The authority receives a clone taken before checkStatus and orgId are added, so
            // later puts on invoice do not reach its copy; unissued invoices stay unknown to it.
            TaxAuthority.issue(invoice.clone());
        }
        invoice.put("checkStatus", "1");
        invoice.put("orgId", Fixtures.ORG);
        // invoiceType is stored back as a string, the form in which the next line reads it to pick
        // the save service.
        invoice.put("invoiceType", String.valueOf(invoice.get("invoiceType")));
        InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);
        // After the save, the head is reloaded by invoice number and given an account date of now
        // and tax_recorded_status 01, the status that unrecorded invoices are expected to keep in
        // these tests.
        DynamicObject head = BusinessDataServiceHelper.loadSingle("rim_invoice", "id",
                new QFilter[] {new QFilter("invoice_no", "=", invoiceNo)});
        head.set("account_date", new Date());
        head.set("tax_recorded_status", "01");
        SaveServiceHelper.save(new DynamicObject[] {head});
    }

    private static void run(String operateType) throws Exception {
        // Only operate_type and purpose 02 are set on an unsaved config object; the first test
        // runs 1 and then 2 and expects purpose 02 to reach the invoice.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("rim_recorded_config");
        config.set("operate_type", operateType);
        config.set("tax_recorded_purpose", "02");
        new AutoRecordedService().AutoRecorded(config, Fixtures.ORG, Fixtures.TAX_NO);
        // Logs in handle_status 3 are completed here by calling their task directly, one after
        // another in load order.
        for (DynamicObject log : BusinessDataServiceHelper.load("rim_select_log", "id", new QFilter[] {new QFilter("handle_status", "=", "3")})) {
            new AsyncDeductSingleServiceTask(RequestContext.get(), log).call();
        }
    }

    private static String status(String invoiceNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "tax_recorded_status", new QFilter[] {new QFilter("invoice_no", "=", invoiceNo)})
                .getString("tax_recorded_status");
    }

    @Test
    void invoicesAreRecordedInChunksThenRevoked() throws Exception {
        recordable("04512345", true);
        recordable("04512346", true);
        // A size of 1 splits the two invoices into two logs, each with one success, which is what
        // the assertions below count.
        ImcConfigUtil.putCache("rim_down", "recorded_size_5", "1");
        run("1");
        List<DynamicObject> logs = QueryServiceHelper.query("rim_select_log", "handle_status,success_num", null);
        assertEquals(2, logs.size());
        assertTrue(logs.stream().allMatch(log -> "1".equals(log.getString("handle_status")) && log.getInt("success_num") == 1));
        assertEquals("02", status("04512345"));
        // With no filter these read whichever invoice row queryOne returns; either one is expected
        // to carry purpose 02 and auto_recorded_num 1 after a single recording.
        assertEquals("02", QueryServiceHelper.queryOne("rim_invoice", "tax_recorded_purpose", null).getString("tax_recorded_purpose"));
        assertEquals(1, QueryServiceHelper.queryOne("rim_invoice", "auto_recorded_num", null).getInt("auto_recorded_num"));

        // Running operate type 2 on the recorded invoices moves both to status 06.
        run("2");
        assertEquals("06", status("04512345"));
        assertEquals("06", status("04512346"));
    }

    @Test
    void anInvoiceTheAuthorityDoesNotKnowFallsBackToItsStatusAndIncompleteOnesStayHome() throws Exception {
        // 04512345 is never issued, so the authority cannot confirm it; 04512346 is issued but
        // then loses its account date and gets an epoch recording period.
        recordable("04512345", false);
        recordable("04512346", true);
        DynamicObject head = BusinessDataServiceHelper.loadSingle("rim_invoice", "id", new QFilter[] {new QFilter("invoice_no", "=", "04512346")});
        head.set("account_date", null);
        head.set("tax_recorded_period", new Date(0));
        SaveServiceHelper.save(new DynamicObject[] {head});
        run("1");
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "handle_status,fail_num,total_num", null);
        // Only one invoice reaches the log; the log ends in handle_status 2 and the select result
        // is 2, while both invoices keep status 01.
        assertEquals(1, log.getInt("total_num"));
        assertEquals("2", log.getString("handle_status"));
        assertEquals("2", QueryServiceHelper.queryOne("rim_select_account", "select_result", null).getString("select_result"));
        assertEquals("01", status("04512345"));
        // a recording period before the invoice's month is refused before anything is sent
        assertEquals("01", status("04512346"));
    }

    @Test
    void theEtaxChannelRecordsAndItsLogIsPolled() throws Exception {
        // DeductRoutes is cleared here as well, since setUp does not clear it.
        DeductRoutes.clear();
        Fixtures.channel("4");
        recordable("04512345", true);
        recordable("04512346", false);
        // One issued and one unknown invoice share a single log, which is expected to end in
        // handle_status 1 with one success and one failure, the unknown invoice staying at 01.
        run("1");
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "handle_status,success_num,fail_num", null);
        assertEquals("1", log.getString("handle_status"));
        assertEquals(1, log.getInt("success_num"));
        assertEquals(1, log.getInt("fail_num"));
        assertEquals("02", status("04512345"));
        assertEquals("01", status("04512346"));
    }
}
