/*
 * Exercises ExpenseService against an in-memory store. Each test builds bill requests with
 * Fixtures.billRequest and turns them into ExpenseDTOs with FpzsCommonService.getNewExpenseDTO. It
 * then checks the rows left in the expense, relation, attachment, cover and voucher entities and
 * the fields on the linked invoices. setUp empties the store, the expense routes and the callback
 * recorder, connects the channels, sets the tenant and saves two invoices whose serial numbers the
 * requests point to. Config flags are written with ImcConfigUtil.putCache before the calls they
 * steer, so their order inside a test matters, and asynchronous effects are awaited by polling.
 */
package kd.imc.rim.common.expense.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.dispatch.er.InvoiceCallBackService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.ExpenseRoutes;
import outside.server.StubServer;

class ExpenseServiceTest {

    private static final String BILL_TYPE = Fixtures.BILL_TYPE;
    private final ExpenseService service = new ExpenseService();
    /**
     * Serial numbers of the two invoices saved in setUp. They are reassigned before every test, so
     * no test sees another test's invoices.
     */
    private String s1;
    private String s2;

    @BeforeEach
    void setUp() {
        // Clearing comes first so that every count in a test starts from zero and the two invoices
        // saved below are the only ones in the store.
        MemoryStore.clear();
        ExpenseRoutes.clear();
        InvoiceCallBackService.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        s1 = Fixtures.saveInvoice("00000001");
        s2 = Fixtures.saveInvoice("00000002");
    }

    /**
     * Reads only the three invoice fields the tests assert on, finding the invoice by its serial
     * number.
     */
    private static DynamicObject invoice(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "expense_status,expense_num,vouch_no",
                new QFilter("serial_no", "=", serialNo).toArray());
    }

    /**
     * Counts the rows of an entity whose field equals the value, querying only ids. Most
     * assertions on relation tables go through this.
     */
    private static int count(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id", new QFilter(field, "=", value).toArray()).size();
    }

    /**
     * Builds attachmentData from arguments taken in pairs: an attachment number, then an invoice
     * serial (empty for none). The count must be even, or index i + 1 runs past the array and
     * throws. For example, ("ATT-1", s1, "ATT-2", s2) gives two entries named a0 and a2, because
     * names use the pair's starting index.
     */
    private static JSONArray attachments(String... numberAndSerial) {
        JSONArray attachments = new JSONArray();
        for (int i = 0; i < numberAndSerial.length; i += 2) {
            attachments.add(new JSONObject().fluentPut("attachNo", numberAndSerial[i])
                    .fluentPut("serialNo", numberAndSerial[i + 1]).fluentPut("attachName", "a" + i)
                    .fluentPut("attachUrl", "http://files/a" + i + ".pdf").fluentPut("attachType", "pdf"));
        }
        return attachments;
    }

    /**
     * Polls up to 100 times with 50 ms pauses, about five seconds in all. The final assertTrue
     * makes a timeout fail the test instead of falling through.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void createdBillLinksItsInvoicesAndRefusesReuseWhenForbidden() {
        // Bill 1001 in status 11 with both invoices gives one bill row and one relation per
        // invoice. Each invoice is marked with expense status 30 and bill number BX-1001.
        service.billCreate(FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("1001", "11", s1, s2)));

        assertEquals(1, count("rim_expense", "expense_id", "1001"));
        assertEquals(2, count("rim_expense_relation", "expense_id", "1001"));
        assertEquals("30", invoice(s1).getString("expense_status"));
        assertEquals("BX-1001", invoice(s2).getString("expense_num"));

        // With repeat_expense at 0, linking s1, which is already on bill 1001, to bill 1002 must
        // throw MsgException, leave no relation for 1002 and carry a non-empty error code.
        ImcConfigUtil.putCache("rim_verify", "repeat_expense", "0");
        MsgException refused = assertThrows(MsgException.class,
                () -> service.billCreate(FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("1002", "11", s1))));
        assertEquals(0, count("rim_expense_relation", "expense_id", "1002"));
        assertFalse(refused.getErrorCode().isEmpty());

        // Setting the flag to 1 lets the same request through, so the check reads the flag on each
        // call.
        ImcConfigUtil.putCache("rim_verify", "repeat_expense", "1");
        service.billCreate(FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("1002", "11", s1)));
        assertEquals(1, count("rim_expense_relation", "expense_id", "1002"));
    }

    @Test
    void updateStatusesAndDeleteKeepRelationsVouchersAndInvoicesInStep() {
        Map<String, Object> create = Fixtures.billRequest("2001", "11", s1, s2);
        // Each attachment is tied to one invoice serial, so removing an invoice later can take its
        // attachment along.
        create.put("attachmentData", attachments("ATT-1", s1, "ATT-2", s2));
        service.billCreate(FpzsCommonService.getNewExpenseDTO(create));
        assertEquals(2, count("rim_attach_relation", "expense_id", "2001"));

        // replace the invoices (s2 leaves, with its attachment) and the attachments
        Map<String, Object> update = Fixtures.billRequest("2001", "11", s1);
        // invoiceUpdateType 1 replaces the bill's invoice list with the one sent. s2 therefore
        // loses its relation and its attachment relation, and its expense status moves off 30.
        update.put("invoiceUpdateType", "1");
        service.billUpdate(FpzsCommonService.getNewExpenseDTO(update));
        assertEquals(1, count("rim_expense_relation", "expense_id", "2001"));
        assertEquals(0, count("rim_expense_relation", "serial_no", s2));
        assertNotEquals("30", invoice(s2).getString("expense_status"));
        assertEquals(1, count("rim_attach_relation", "relation_id", s1));
        assertEquals(0, count("rim_attach_relation", "relation_id", s2));

        // The second update replaces the attachments (type 1) and leaves the invoices as they are
        // (type 0). The single unbound attachment leaves exactly one attachment relation on the
        // bill.
        update.put("attachmentUpdateType", "1");
        update.put("invoiceUpdateType", "0");
        update.put("attachmentData", attachments("ATT-2", ""));
        service.billUpdate(FpzsCommonService.getNewExpenseDTO(update));
        assertEquals(1, count("rim_attach_relation", "expense_id", "2001"));

        // posting needs a voucher; with one, the invoice carries its number
        Map<String, Object> posted = Fixtures.billRequest("2001", "31");
        // Without invoiceData the request only changes status. Status 31 with no voucherInfo is
        // refused.
        posted.remove("invoiceData");
        assertThrows(MsgException.class, () -> service.statusUpdate(FpzsCommonService.getNewExpenseDTO(posted)));
        posted.put("voucherInfo", Collections.singletonList(new JSONObject().fluentPut("voucherId", "V1")
                .fluentPut("voucherNo", "记-0001").fluentPut("accountPeriod", "2026-12")));
        // Once a voucher is sent, the invoice stores the voucher number and two rim_vouch_relation
        // rows exist for voucher V1.
        service.statusUpdate(FpzsCommonService.getNewExpenseDTO(posted));
        assertEquals("记-0001", invoice(s1).getString("vouch_no"));
        assertEquals(2, count("rim_vouch_relation", "vouchid", "V1"));

        // Status 61 removes the bill row, its invoice relations and its voucher relations, and
        // clears status 30 from s1.
        Map<String, Object> deleted = Fixtures.billRequest("2001", "61");
        deleted.remove("invoiceData");
        service.statusUpdate(FpzsCommonService.getNewExpenseDTO(deleted));
        assertEquals(0, count("rim_expense", "expense_id", "2001"));
        assertEquals(0, count("rim_expense_relation", "expense_id", "2001"));
        assertEquals(0, count("rim_vouch_relation", "vouchid", "V1"));
        assertNotEquals("30", invoice(s1).getString("expense_status"));

        service.billCreate(FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("2002", "11", s2)));
        // The DTO passed to deleteExpense lists no invoices, yet s2's relation still goes, so
        // deletion finds the relations through the bill id.
        ExpenseDTO bill = FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("2002", "11"));
        service.deleteExpense(bill, true);
        assertEquals(0, count("rim_expense", "expense_id", "2002"));
        assertEquals(0, count("rim_expense_relation", "serial_no", s2));

        // a bill without invoices keeps its new status too
        service.billCreate(FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("2003", "11")));
        // A bill with no invoices still takes the new status: 22 is stored as bussinsysbillstatus,
        // while the bill's own status reads 60.
        service.statusUpdate(FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("2003", "22")));
        DynamicObject reviewed = QueryServiceHelper.queryOne("rim_expense", "status,bussinsysbillstatus",
                new QFilter("expense_id", "=", "2003").toArray());
        assertEquals("22", reviewed.getString("bussinsysbillstatus"));
        assertEquals("60", reviewed.getString("status"));
    }

    @Test
    void resavingABillDropsTheAttachmentsOfItsRemovedInvoices() {
        Map<String, Object> create = Fixtures.billRequest("2101", "11", s1, s2);
        create.put("attachmentData", attachments("ATT-1", s1, "ATT-2", s2));
        service.billCreate(FpzsCommonService.getNewExpenseDTO(create));
        // A second billCreate with the same id and only s1 resaves the bill. The attachment bound
        // to the dropped s2 is removed and s1's is kept.
        service.billCreate(FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("2101", "11", s1)));
        assertEquals(0, count("rim_attach_relation", "relation_id", s2));
        assertEquals(1, count("rim_attach_relation", "relation_id", s1));
    }

    @Test
    void coversAndAttachmentsAreSavedAlone() throws Exception {
        // Five arbitrary bytes, Base64-encoded, serve as the cover file content.
        String jpg = Base64.getEncoder().encodeToString(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Map<String, Object> request = Fixtures.billRequest("3001", "11");
        // coverType 2 with Base64 content is stored as a cover with a non-empty URL, plus one
        // cover relation and one attachment relation for bill 3001.
        request.put("coverData", new JSONObject().fluentPut("coverNo", "CV-1").fluentPut("base64", jpg).fluentPut("coverType", "2"));
        request.put("attachmentData", attachments("ATT-9", ""));
        service.saveCoverAndAttachmentRelation(FpzsCommonService.getNewExpenseDTO(request));
        DynamicObject cover = QueryServiceHelper.queryOne("rim_cover", "id,cover_url,snapshot_url",
                new QFilter("cover_no", "=", "CV-1").toArray());
        assertFalse(cover.getString("cover_url").isEmpty());
        assertEquals(1, count("rim_cover_relation", "expense_id", "3001"));
        assertEquals(1, count("rim_attach_relation", "expense_id", "3001"));

        // a cover outside the file service is copied in; a cover without number is left out
        String url = StubServer.start() + "/files/cover-3002.jpg";
        // The stub serves the cover bytes at the URL handed to the DTO, so the service has to
        // fetch the file from there.
        StubServer.route("/files/cover-3002.jpg", r -> new byte[] {(byte) 0xFF, (byte) 0xD8, 9});
        ExpenseCoverDTO outside = new ExpenseCoverDTO();
        outside.setCoverNo("CV-2");
        outside.setLocalUrl(url);
        outside.setFileType(2);
        ExpenseCoverDTO unnamed = new ExpenseCoverDTO();
        unnamed.setLocalUrl(url);
        unnamed.setFileType(2);
        ExpenseDTO bill = new ExpenseDTO();
        bill.setExpenseId("3002");
        // The unnamed cover comes first in the list, yet one relation is still made for the named
        // one, so a cover without a number is skipped without stopping the rest.
        bill.setCoverDTOList(Arrays.asList(unnamed, outside));
        new CoverService().saveCoverRelation(bill);
        String copied = QueryServiceHelper.queryOne("rim_cover", "cover_url", new QFilter("cover_no", "=", "CV-2").toArray())
                .getString("cover_url");
        assertFalse(copied.isEmpty());
        // The stored URL differs from the stub URL, so the file was copied into storage rather
        // than referenced in place.
        assertNotEquals(url, copied);
        assertEquals(1, count("rim_cover_relation", "expense_id", "3002"));

        // a cover sent without a file type is taken for a pdf
        ExpenseCoverDTO untyped = new ExpenseCoverDTO();
        untyped.setCoverNo("CV-3");
        // setFileType is never called here; the content is a PDF built by Fixtures.markedPdf.
        untyped.setBase64(Base64.getEncoder().encodeToString(Fixtures.markedPdf(new JSONObject())));
        // The same DTO is reused with a new id and a one-item list, so CV-2 from the previous call
        // is not sent again.
        bill.setExpenseId("3003");
        bill.setCoverDTOList(Collections.singletonList(untyped));
        new CoverService().saveCoverRelation(bill);
        assertFalse(QueryServiceHelper.queryOne("rim_cover", "cover_url", new QFilter("cover_no", "=", "CV-3").toArray())
                .getString("cover_url").isEmpty());
        assertEquals(1, count("rim_cover_relation", "expense_id", "3003"));
    }

    @Test
    void oneInvoiceOnSeveralBills() {
        ExpenseDTO first = FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("4001", "11", s1));
        ExpenseDTO second = FpzsCommonService.getNewExpenseDTO(Fixtures.billRequest("4002", "11", s1));
        // Both DTOs are marked with resource api before one batch call for the single invoice s1.
        first.setResource("api");
        second.setResource("api");
        // Saving both bills gives s1 two relations, and its expense_num contains both bill
        // numbers.
        service.saveInvoiceAndExpenseOfAPI(Arrays.asList(first, second), s1);
        assertEquals(2, count("rim_expense_relation", "serial_no", s1));
        assertTrue(invoice(s1).getString("expense_num").contains("BX-4001"));
        assertTrue(invoice(s1).getString("expense_num").contains("BX-4002"));

        // Sending only the second bill leaves s1 with one relation, so the call sets the invoice's
        // bill list rather than adding to it.
        service.saveInvoiceAndExpenseOfAPI(Collections.singletonList(second), s1);
        assertEquals(1, count("rim_expense_relation", "serial_no", s1));
    }

    @Test
    void billLinksComeFromTheTraceOfBothDirections() {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("ctbotp_billlink");
        link.set("s_entity", BILL_TYPE);
        link.set("s_billid", 5001L);
        link.set("t_entity", BILL_TYPE);
        link.set("t_billid", 5002L);
        // A single link row, source 5001 to target 5002 of the same type, is enough to test both
        // lookup directions.
        SaveServiceHelper.save(new DynamicObject[] {link});

        // loadBillLinkByMainTenant goes from target 5002 back to 5001, loadBillLinkBySubTenant and
        // loadBillLinkDownNodes go from 5001 forward to 5002, and an unlinked id gives an empty
        // list. Ids come back as strings.
        assertEquals("5001", service.loadBillLinkByMainTenant(BILL_TYPE, "5002").get(0).get("billId"));
        assertEquals("5002", service.loadBillLinkBySubTenant(BILL_TYPE, "5001").get(0).get("billId"));
        assertEquals("5002", service.loadBillLinkDownNodes(BILL_TYPE, Collections.singletonList(5001L)).get(0).get("billId"));
        assertTrue(service.loadBillLinkByMainTenant(BILL_TYPE, "5003").isEmpty());
    }

    @Test
    void imageSystemIsInformedAndBusinessSystemCalledBack() throws InterruptedException {
        // start returns the stub's base URL, which the image config below uses as the image system
        // address.
        String base = StubServer.start();
        ExpenseRoutes.registerImageClient("img-client", "img-secret");
        DynamicObject image = BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
        image.set("number", "FPY");
        image.set("enable", "A");
        image.set("imageurl", base);
        image.set("clientid", "img-client");
        image.set("clientsecret", "img-secret");
        // Enabled image config FPY points at the stub with the client id and secret registered
        // just before, so the stub accepts the calls.
        SaveServiceHelper.save(new DynamicObject[] {image});
        ImcConfigUtil.putCache("rim_config", "need_notify", "1");

        Map<String, Object> request = Fixtures.billRequest("6001", "11", s1);
        request.put("coverData", new JSONObject().fluentPut("coverNo", "CV-6").fluentPut("coverType", "2")
                .fluentPut("base64", Base64.getEncoder().encodeToString(new byte[] {1, 2})));
        service.billCreate(FpzsCommonService.getNewExpenseDTO(request));
        // The notice is sent asynchronously, so the test polls the stub's records, then waits for
        // one notify log row for bill 6001. The notice carries the cover number as fscanBillNo.
        waitFor(() -> !ExpenseRoutes.informs().isEmpty());
        assertEquals("CV-6", ExpenseRoutes.informs().get(0).getString("fscanBillNo"));
        waitFor(() -> count("rim_image_notify_log", "expense_id", "6001") == 1);

        // Each callback setting is a comma-separated value naming InvoiceCallBackService and one
        // of its methods. These are the methods the recorder is then polled for after signing,
        // unsigning and saving a voucher.
        ImcConfigUtil.putCache("rim_config", "callback_signfile", "f,er,InvoiceCallBackService,signInvoice");
        ImcConfigUtil.putCache("rim_config", "callback_unSignfile", "f,er,InvoiceCallBackService,unSignInvoice");
        ImcConfigUtil.putCache("rim_config", "callback_voucher", "f,er,InvoiceCallBackService,saveVoucher");
        ExpenseCallBackService.signInvoiceBatch(Collections.singletonList(s1), "1");
        waitFor(() -> InvoiceCallBackService.isSigned(s1));
        ExpenseCallBackService.unSignInvoiceBatch(Collections.singletonList(s1));
        waitFor(() -> !InvoiceCallBackService.isSigned(s1));
        ExpenseCallBackService.saveVoucher(Collections.singletonMap("billId", "6001"));
        waitFor(() -> InvoiceCallBackService.vouchers().size() == 1);
    }

    @Test
    void theCloudsRelationOfTheSameBillIsNoReuseAndMakesWay() {
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
        cloud.set("serial_no", s1);
        cloud.set("expense_id", "1001");
        cloud.set("entityid", "er");
        cloud.set("resource", "aws");
        cloud.set("status", "30");
        cloud.set("expense_amount", new java.math.BigDecimal("1060.00"));
        // An existing status-30 relation ties s1 to bill 1001, with entityid er and resource aws.
        SaveServiceHelper.save(new DynamicObject[] {cloud});
        ImcConfigUtil.putCache("rim_verify", "repeat_expense", "0");
        // a prefixed bill id is no number: its links come from the unit-test cache
        ImcConfigUtil.putCache("rim_config", "unit_test", "1");
        // The key is BillLinkByMain_ followed by the bill type er and the bill id er_1001. The
        // empty array gives that bill no linked bills.
        kd.imc.rim.common.utils.CacheHelper.put("BillLinkByMain_erer_1001", "[]");

        Map<String, Object> request = Fixtures.billRequest("er_1001", "11", s1);
        request.put("billType", "er");
        request.put("resource", "x");
        // Even with reuse forbidden, creating bill er_1001 of type er links s1. The aws relation
        // is replaced rather than kept beside it, leaving one relation for s1 and none from aws.
        service.billCreate(FpzsCommonService.getNewExpenseDTO(request));
        assertEquals(1, count("rim_expense_relation", "serial_no", s1));
        assertEquals(0, count("rim_expense_relation", "resource", "aws"));
    }
}
