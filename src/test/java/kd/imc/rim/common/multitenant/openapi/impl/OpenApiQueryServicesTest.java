/*
 * Tests open-API service objects by wrapping a method name and a parameter into a request map and
 * dispatching it through doCustomService, then reading the ApiResult's data or success flag.
 * Before each test the in-memory store holds one saved invoice, number 04512301, linked to expense
 * bill 1001. The tests cover the attachment lookup, the bill number and message queries, and the
 * invoice reads plus the modification history. Each test also checks that a parameter of the wrong
 * shape, such as a bare string or null instead of a JSON object, gives an unsuccessful result.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.invoice.fpzs.FpzsAttachmentService;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;

class OpenApiQueryServicesTest {

    private String serial;

    @BeforeEach
    void setUp() {
        // Clearing first means each test sees only the invoice and bill link saved below, so the
        // counts and lookups are not affected by earlier tests.
        MemoryStore.clear();
        Fixtures.connectChannels();
        serial = Fixtures.saveInvoice("04512301");
        // The bill-number and bill-message assertions depend on this link between bill 1001 and
        // the saved invoice.
        new FpzsLocalService().save(Fixtures.billRequest("1001", null, serial));
    }

    /**
     * doCustomService dispatches on the reqMethod key and passes reqParam on as the method's
     * argument.
     */
    private static ApiResult call(FpzsOpenApiService api, String method, Object param) {
        Map<String, Object> body = new HashMap<>();
        body.put("reqMethod", method);
        body.put("reqParam", param);
        return api.doCustomService(body);
    }

    /**
     * Most of the methods tested here take this shape: a JSON object with the single key serialNo.
     */
    private static JSONObject serialNo(String serialNo) {
        return new JSONObject().fluentPut("serialNo", serialNo);
    }

    @Test
    void attachmentsOfAnInvoice() {
        DynamicObject attach = FpzsAttachmentService.newAttachDynamicObj(null);
        SaveServiceHelper.save(new DynamicObject[] {attach});
        // The same relation is saved twice, and the assertion below expects one entry, so a
        // repeated relation must not produce a second attachment in the result.
        FpzsAttachmentService.saveAttachRelation(serial, attach.getPkValue().toString());
        FpzsAttachmentService.saveAttachRelation(serial, attach.getPkValue().toString());
        AttachQueryServiceOpenApiImpl api = new AttachQueryServiceOpenApiImpl();
        assertEquals(1, ((JSONArray) call(api, "getAttachsMapByInvoiceSerialNo", serialNo(serial)).getData()).size());
        // The bare serial string, instead of a {serialNo} object, must give success false rather
        // than data.
        assertFalse(call(api, "getAttachsMapByInvoiceSerialNo", serial).getSuccess());
    }

    @Test
    void billMessageAndNumber() {
        ExpenseRelationServiceOpenApiImpl api = new ExpenseRelationServiceOpenApiImpl();
        // The bill saved in setUp for id 1001 is expected to report the number BX-1001.
        assertEquals("BX-1001", call(api, "queryExpenseNumByExpenseId", new JSONObject().fluentPut("expenseId", "1001")).getData());
        // Uses the key "resurce" as the service reads it, together with empty serial and
        // attachment lists; the reply must still mention the invoice linked in setUp.
        JSONObject message = new JSONObject().fluentPut("expenseId", "1001").fluentPut("resurce", "er")
                .fluentPut("entityId", Fixtures.BILL_TYPE).fluentPut("serialList", new JSONArray())
                .fluentPut("attachList", new JSONArray()).fluentPut("param", new JSONObject()).fluentPut("pageId", "p1");
        assertTrue(call(api, "queryExpenseMessage", message).getData().toString().contains(serial));
        assertFalse(call(api, "queryExpenseMessage", "1001").getSuccess());
    }

    @Test
    void invoiceReadsAndChanges() {
        FpzsInvoiceCollectServiceOpenApiImpl api = new FpzsInvoiceCollectServiceOpenApiImpl();
        // The returned map is expected to hold both a main part and a detail part.
        Map<?, ?> invoice = (Map<?, ?>) call(api, "queryInvoiceDynamicObjectBySerialNo", serialNo(serial)).getData();
        assertNotNull(invoice.get("main"));
        assertNotNull(invoice.get("detail"));
        // The invoice_type read from the main record feeds the lookup by type, code and number, so
        // the matching id shows that both lookup paths reach the same row.
        Map<?, ?> main = (Map<?, ?>) call(api, "loadMainInvoice", serialNo(serial)).getData();
        JSONObject byNumber = new JSONObject().fluentPut("invoiceType", main.get("invoice_type"))
                .fluentPut("invoiceCode", "3100231130").fluentPut("invoiceNo", "04512301");
        assertEquals(main.get("id"), ((Map<?, ?>) call(api, "queryMainInvoice", byNumber).getData()).get("id"));
        // For the fixture invoice both air-ticket queries are expected to return null data.
        assertEquals(null, call(api, "queryAirInvoice", serialNo(serial)).getData());
        assertEquals(null, call(api, "queryAirEleInvoice", serialNo(serial)).getData());
        // No attachment relation was saved for serial A1, so the existence check must return
        // FALSE.
        assertEquals(Boolean.FALSE, call(api, "exsitAttachExpenseRelation", serialNo("A1")).getData());
        assertEquals(null, call(api, "getFileBySerial", serialNo(serial)).getData());
        // The invoice is passed as a JSON string rather than an object, and the expected imageUrl
        // is the empty string.
        assertEquals("", ((JSONObject) call(api, "createImage", new JSONObject().fluentPut("invoice",
                serialNo(serial).toJSONString())).getData()).getString("imageUrl"));
        // Only totalAmount differs between the before and after objects; remark appears only
        // after, with a null value, and is expected to be left out of modify_fields.
        call(api, "insertModifyHisInfo", new JSONObject().fluentPut("beforeInvoiceInfo", new JSONObject().fluentPut("totalAmount", "1"))
                .fluentPut("afterInvoiceInfo", new JSONObject().fluentPut("totalAmount", "2").fluentPut("remark", null))
                .fluentPut("finalSerialNo", serial));
        List<DynamicObject> his = QueryServiceHelper.query("rim_invoice_modify_his", "modify_fields",
                new QFilter("serial_no", "=", serial).toArray());
        assertEquals("totalAmount", his.get(0).getString("modify_fields"));
        // A null parameter must give an unsuccessful result.
        assertFalse(call(api, "loadMainInvoice", null).getSuccess());
    }
}
