/*
 * Covers two ways BillMatchReStartTask submits invoices to matching. In the scheduled path,
 * starMatch submits one invoice of a supplier, and run on that log submits the next invoice under
 * the same schedule_no. createMatch takes an expense bill request and writes one log per serial
 * number. Each test starts from an empty store and the rule from Fixtures.matchSupplierWithRule.
 */
package kd.imc.rim.common.billmatch.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ImcConfigUtil;

class BillMatchReStartTaskTest {

    private long supplier;

    /** The buyer's tax number has its own cloud client and there is no global one. */
    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientid", null);
        DynamicObject client = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_cloud_config");
        client.set("taxno", Fixtures.TAX_NO);
        client.set("client_id", "rim-client");
        client.set("client_secret", "s3cret");
        SaveServiceHelper.save(new DynamicObject[] {client});
        supplier = Fixtures.matchSupplierWithRule();
    }

    /**
     * Sorted by id, so get(0) and get(1) are read in a fixed order.
     */
    private static DynamicObjectCollection logs(String fields) {
        return QueryServiceHelper.query("rim_bill_match_log", fields, null, "id");
    }

    @Test
    void theScheduleSubmitsTheSuppliersOldestInvoiceAndTheRestartTheNextOne() {
        String older = Fixtures.savedInvoice("04512345", "2026-11-02");
        String newer = Fixtures.savedInvoice("04512346", "2026-11-05");
        Fixtures.inStockBill(supplier, "RK001", "软件维护", "2", "1000.00");
        Fixtures.inStockBill(supplier, "RK002", "软件维护", "2", "1000.00");

        // With two open invoices and two bills, starMatch writes only one log: for the older
        // invoice, with match_type "2" and the buyer's tax number.
        new BillMatchReStartTask().starMatch(new BillMatchBizService(), supplier, new JSONObject());

        DynamicObjectCollection logs = logs("id,serial_no,schedule_no,match_type,org,tax_no,handle_status");
        assertEquals(1, logs.size());
        assertEquals(older, logs.get(0).getString("serial_no"));
        assertEquals("2", logs.get(0).getString("match_type"));
        assertEquals(Fixtures.TAX_NO, logs.get(0).getString("tax_no"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logs.get(0).get("id"), "rim_bill_match_log");

        // Given the first log, run writes a second log for the newer invoice that carries the same
        // schedule_no.
        new BillMatchReStartTask(RequestContext.get(), log, false, null).run();

        logs = logs("serial_no,schedule_no");
        assertEquals(2, logs.size());
        assertEquals(newer, logs.get(1).getString("serial_no"));
        assertEquals(logs.get(0).getString("schedule_no"), logs.get(1).getString("schedule_no"));
    }

    @Test
    void anExpenseBillsInvoicesAreSubmittedUntilOneIsAcceptedAndBadRequestsAreRefused() {
        String serialNo = Fixtures.savedInvoice("04512345", "2026-11-02");
        Fixtures.inStockBill(supplier, "RK001", "软件维护", "2", "1000.00");
        // The log later found for no-such-serial shows that createMatch also takes serial numbers
        // from rim_expense_relation rows for the billNo, not only from serialNos.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
        relation.set("expense_id", "FY001");
        relation.set("serial_no", "no-such-serial");
        SaveServiceHelper.save(new DynamicObject[] {relation});
        JSONObject request = new JSONObject();
        request.put("billNo", "FY001");
        request.put("system", "erp");
        request.put("serialNos", new JSONArray(Arrays.asList(serialNo)));

        JSONObject result = new BillMatchReStartTask().createMatch(request);

        // The result carries errCode "0014" together with a taskNo. The accepted invoice's log
        // takes that taskNo, match_type "3" and handle_status "0", while the unknown serial's log
        // ends at "2".
        assertEquals("0014", result.getString("errCode"));
        String taskNo = result.getString("taskNo");
        DynamicObject accepted = QueryServiceHelper.queryOne("rim_bill_match_log", "taskno,handle_status,match_type",
                new QFilter("serial_no", "=", serialNo).toArray());
        assertEquals(taskNo, accepted.getString("taskno"));
        assertEquals("0", accepted.getString("handle_status"));
        assertEquals("3", accepted.getString("match_type"));
        assertEquals("2", QueryServiceHelper.queryOne("rim_bill_match_log", "handle_status",
                new QFilter("serial_no", "=", "no-such-serial").toArray()).getString("handle_status"));

        JSONObject tooLong = new JSONObject();
        // A taskNo of 51 characters is refused with "0017", and an empty request with "0014". Both
        // arrive as a thrown MsgException rather than a returned result.
        tooLong.put("taskNo", String.join("", java.util.Collections.nCopies(51, "x")));
        assertEquals("0017", assertThrows(MsgException.class, () -> new BillMatchReStartTask().createMatch(tooLong)).getErrorCode());
        assertEquals("0014", assertThrows(MsgException.class, () -> new BillMatchReStartTask().createMatch(new JSONObject())).getErrorCode());
    }
}
