/*
 * Tests ExpenseRelationService against the in-memory store and an expense-route stub. setUp saves
 * two invoices whose serial numbers s1 and s2 the tests attach to bills. One test creates a bill
 * with a cover through ExpenseService and reads it back by id, cover, number and entity; the other
 * saves a pool-entry document, updates it and deletes it, checking the cloud stub after each step.
 */
package kd.imc.rim.common.invoice.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.ExpenseRoutes;

class ExpenseRelationServiceTest {

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own service.
     */
    private final ExpenseRelationService service = new ExpenseRelationService();
    private String s1;
    private String s2;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        ExpenseRoutes.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        s1 = Fixtures.saveInvoice("00000001");
        s2 = Fixtures.saveInvoice("00000002");
    }

    @Test
    void billIsShownWithItsInvoicesCoverAndNumber() {
        // Bill request for expense id 8001 carrying both saved invoices.
        Map<String, Object> request = Fixtures.billRequest("8001", "11", s1, s2);
        request.put("coverData", new JSONObject().fluentPut("coverNo", "CV-8").fluentPut("coverType", "2")
                .fluentPut("base64", "AQID"));
        // The bill is created through ExpenseService, so the queries below read what normal bill
        // creation stores.
        new ExpenseService().billCreate(FpzsCommonService.getNewExpenseDTO(request));

        JSONObject message = service.queryExpenseMessage("8001", "er", Fixtures.BILL_TYPE, null,
                new HashMap<>(), null);
        assertEquals(2, message.getIntValue("invoiceCount"));
        // compareTo ignores scale, so 2120.0 and 2120.00 both pass where BigDecimal.equals would
        // fail.
        assertEquals(0, new BigDecimal("2120.00").compareTo(message.getBigDecimal("totalAmount")));
        assertEquals(2, message.getJSONObject("data").getJSONArray("paperInvoice").size());
        assertEquals("CV-8", service.queryCover("8001").getJSONObject(0).getString("coverNo"));
        assertEquals("BX-8001", service.queryExpenseNumByExpenseId("8001"));

        // the entity and resource narrow the bill looked up
        assertEquals("BX-8001", service.queryExpenseInfo("8001", Fixtures.BILL_TYPE, "er").getString("expenseNum"));
        // A bill type other than the one created gives null, not an empty object.
        assertNull(service.queryExpenseInfo("8001", "other_bill", "er"));
    }

    @Test
    void poolEntryDocumentIsSavedAndSyncedToTheCloud() {
        // With this config flag set, saving is expected to push the document to the cloud stub.
        ImcConfigUtil.putCache("rim_config", "sync_aws_his_data", "1");
        Map<String, Object> entry = new HashMap<>();
        entry.put("expense_id", "P-1");
        entry.put("expense_num", "RC-1");
        entry.put("creator_name", "张三");
        entry.put("create_time", new Date());
        // Invoice serials are passed as one comma-separated string; one relation row per serial
        // results, two here.
        service.saveExpenseInfo(entry, s1 + "," + s2);
        assertEquals(2, QueryServiceHelper.query("rim_expense_relation", "id",
                new QFilter("expense_id", "=", "P-1").toArray()).size());
        assertEquals("60", ExpenseRoutes.cloudBill("P-1").getString("invoiceStatus"));

        // old_expense_id names the document to update; the id itself stays P-1.
        entry.put("old_expense_id", "P-1");
        entry.put("remark", "改");
        service.updateEnterExpense(entry, s1);
        assertEquals("改", QueryServiceHelper.queryOne("rim_expense", "remark",
                new QFilter("expense_id", "=", "P-1").toArray()).getString("remark"));

        ExpenseDTO bill = new ExpenseDTO();
        bill.setExpenseId("P-1");
        // The "delete" action is expected both to record the deletion and to remove the bill from
        // the cloud stub.
        service.callBackToAWS(bill, "delete");
        assertTrue(ExpenseRoutes.deletedBills().contains("P-1"));
        assertNull(ExpenseRoutes.cloudBill("P-1"));
    }
}
