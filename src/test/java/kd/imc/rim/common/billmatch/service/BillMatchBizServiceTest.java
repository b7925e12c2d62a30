/*
 * Runs the bill-match service end to end against in-memory storage and the channels set up by
 * Fixtures. apply loads a supplier's unmatched invoice lines and open in-stock bill lines under
 * its rule. submit passes them, with org, tax number, supplier and tolerance, to
 * BillMatchBizService.startApplyMatch. poll hands every log still at handle_status "0" to
 * BillMatchGetResultService, which reads back the task result. The tests then check match_status
 * on invoice head and lines, the in-stock bill, the relation rows and the match log. apply must
 * run before submit, because submit reuses the invoices and bills fields that apply fills.
 */
package kd.imc.rim.common.billmatch.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.billmatch.task.BillMatchGetResultService;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.BillMatchRoutes;
import outside.server.StubServer;

class BillMatchBizServiceTest {

    /**
     * Shared by log and poll, so the log objects handed to the result service carry exactly these
     * fields.
     */
    private static final String LOG_FIELDS = "id,batch_no,taskno,schedule_no,org,tax_no,supplier,supplier_name,invoice_type,"
            + "serial_no,invoice_no,invoice_code,handle_status,match_type,need_unit_convert,total_num,success_num,creater,"
            + "update_time,description,json_tag";

    private long supplier;
    private List<InvoiceDTO> invoices;
    private List<BillDTO> bills;

    @BeforeEach
    void setUp() {
        // The tenant set here must be the same "tenant-a" that lineStatus passes to
        // InvoiceQueryService.
        MemoryStore.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        supplier = Fixtures.matchSupplierWithRule();
    }

    /** What the manual screen submits for one invoice: its lines and the supplier's open bill lines under the rule's tolerances. */
    private JSONObject apply(String serialNo, boolean billWithoutAmount) {
        DynamicObject rule = BillMatchRuleUtil.getBillMatchRule(supplier);
        invoices = BillMatchRuleUtil.getUnmatchedInvoice(rule, supplier, null,
                Collections.singletonList(serialNo)).getInvoiceDTOList();
        bills = BillMatchRuleUtil.getUnmatchedInStockBill(rule, supplier, true);
        // Nulling every bill amount is how the failed-task test makes the remote task fail with
        // nothing to match on.
        if (billWithoutAmount) {
            bills.forEach(b -> b.setAmount(null));
        }
        return submit();
    }

    /**
     * Reads the rule again, so the tolerance sent is the rule's current setting. A second call
     * after apply resubmits the same invoice and bill lines.
     */
    private JSONObject submit() {
        DynamicObject rule = BillMatchRuleUtil.getBillMatchRule(supplier);
        JSONObject param = new JSONObject();
        param.put("orgId", Fixtures.ORG);
        param.put("taxNo", Fixtures.TAX_NO);
        param.put("supplier", supplier);
        param.put("tolerance", BillMatchRuleUtil.getTolerance(rule));
        return new BillMatchBizService().startApplyMatch(bills, invoices, param);
    }

    private static DynamicObject head(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "match_status", new QFilter("serial_no", "=", serialNo).toArray());
    }

    private static String lineStatus(String serialNo) {
        return lineStatus(serialNo, 0);
    }

    /**
     * Reads one line's line_match_status from the invoice stored under the special paper type's
     * entity. [0] and get(line) throw if the serial number or the line is absent there.
     */
    private static String lineStatus(String serialNo, int line) {
        String entity = InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        return InvoiceQueryService.loadAllBySerialNo(entity, "tenant-a", Collections.singletonList(serialNo))[0]
                .getDynamicObjectCollection("items").get(line).getString("line_match_status");
    }

    /**
     * The taskId returned by startApplyMatch is used as the log's batch_no, and [0] throws if no
     * log has it.
     */
    private static DynamicObject log(String batchNo) {
        return BusinessDataServiceHelper.load("rim_bill_match_log", LOG_FIELDS,
                new QFilter("batch_no", "=", batchNo).toArray())[0];
    }

    /**
     * Only logs still at handle_status "0" are passed on, so a log moved on by an earlier poll is
     * not handed over again.
     */
    private static void poll() {
        new BillMatchGetResultService().dealBillMatchLog(RequestContext.get(), BusinessDataServiceHelper.load(
                "rim_bill_match_log", LOG_FIELDS, new QFilter("handle_status", "=", "0").toArray()));
    }

    @Test
    void applyUploadsBothFilesSubmitsTheTaskAndMarksTheInvoiceMatching() {
        String serialNo = Fixtures.savedInvoice("04512345", "2026-11-02");
        Fixtures.inStockBill(supplier, "RK001", "软件维护", "2", "999.50");

        JSONObject result = apply(serialNo, false);

        assertEquals("0000", result.getString("errcode"));
        String taskId = result.getJSONObject("data").getString("taskId");
        // The last recorded request body is the one this apply sent. Its targetUrl points at the
        // file download route, unlike the private-mode test below.
        JSONObject sent = BillMatchRoutes.applied().get(BillMatchRoutes.applied().size() - 1).getJSONObject("body");
        assertTrue(sent.getString("targetUrl").contains("/doc/api/file/download/"));
        // The amount tolerance arrives as 1.00 with type "1", read from the rule created by
        // Fixtures.matchSupplierWithRule.
        assertEquals(0, new BigDecimal("1.00").compareTo(sent.getJSONObject("settings").getBigDecimal("amountTolerance")));
        assertEquals("1", sent.getJSONObject("settings").getString("amountToleranceType"));
        // Submitting alone moves both the head and the line to "2". The log stays at "0" until
        // poll reads the result.
        assertEquals("2", head(serialNo).getString("match_status"));
        assertEquals("2", lineStatus(serialNo));
        DynamicObject log = log(taskId);
        assertEquals("0", log.getString("handle_status"));
        assertEquals(serialNo, log.getString("serial_no"));
        assertEquals(supplier, log.getLong("supplier_id"));
        assertEquals(Fixtures.ORG, log.getLong("org_id"));

        // Lines already submitted are not submitted again, and an org without an enabled rule is refused.
        assertEquals("0202", submit().getString("errcode"));
        DynamicObject rule = BusinessDataServiceHelper.load("rim_bill_match_rule", "id,enable", null)[0];
        rule.set("enable", "0");
        SaveServiceHelper.update(new DynamicObject[] {rule});
        assertThrows(KDBizException.class, () -> BillMatchRuleUtil.getBillMatchRule(supplier));
    }

    @Test
    void aCompletedTaskWritesTheRelationsWithTheirDegreeAndMarksInvoiceAndBillMatched() {
        String serialNo = Fixtures.savedInvoice("04512345", "2026-11-02");
        DynamicObject bill = Fixtures.inStockBill(supplier, "RK001", "软件维护", "2", "999.50");
        String taskId = apply(serialNo, false).getJSONObject("data").getString("taskId");

        // poll turns the task result into the relation row checked below, and updates the invoice,
        // the bill and the log.
        poll();

        DynamicObject relation = QueryServiceHelper.queryOne("rim_bill_match_relation", "billid,invoice_seq,match_degree,match_type",
                new QFilter("serial_no", "=", serialNo).toArray());
        assertEquals(bill.getString("id"), relation.getString("billid"));
        // invoice_seq counts from 1: the first invoice line is stored as 1, while lineStatus reads
        // the same line at index 0.
        assertEquals(1, relation.getInt("invoice_seq"));
        // The bill line of 999.50 is not a full match for the invoice line, so the stored degree
        // is 99.95 rather than 100.
        assertEquals(0, new BigDecimal("99.95").compareTo(relation.getBigDecimal("match_degree")));
        assertEquals("3", head(serialNo).getString("match_status"));
        assertEquals("3", lineStatus(serialNo));
        DynamicObject storedBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "rim_instock_bill");
        assertEquals("3", storedBill.getString("match_status"));
        assertEquals("3", storedBill.getDynamicObjectCollection("items").get(0).getString("line_match_status"));
        assertEquals("1", log(taskId).getString("handle_status"));
        // success_num counts the one matched line, and handle_status has moved from "0" to "1"
        // once the result was read.
        assertEquals(1, log(taskId).getInt("success_num"));
    }

    @Test
    void aScheduledMatchThatMustNotGoOnToTheNextInvoiceStillSavesItsLog() {
        // stop_match_next_invoice "1", together with match_type "2" on the log, takes the
        // scheduled path. The test checks that this path still saves handle_status and description
        // on the log.
        ImcConfigUtil.putCache("rim_bill_match", "stop_match_next_invoice", "1");
        String serialNo = Fixtures.savedInvoice("04512345", "2026-11-02");
        Fixtures.inStockBill(supplier, "RK001", "软件维护", "2", "999.50");
        String taskId = apply(serialNo, false).getJSONObject("data").getString("taskId");
        DynamicObject scheduled = log(taskId);
        // Only the log's match_type is changed, so the same submitted task is read back as if the
        // schedule had sent it.
        scheduled.set("match_type", "2");
        SaveServiceHelper.update(new DynamicObject[] {scheduled});

        poll();

        assertEquals("3", head(serialNo).getString("match_status"));
        assertEquals("1", log(taskId).getString("handle_status"));
        assertEquals("匹配成功", log(taskId).getString("description"));
    }

    @Test
    void aFailedOrFruitlessTaskSetsTheInvoiceToMatchFailed() {
        String failing = Fixtures.savedInvoice("04512345", "2026-11-02");
        String fruitless = Fixtures.savedInvoice("04512346", "2026-11-03");
        Fixtures.inStockBill(supplier, "RK001", "硬件采购", "2", "1000.00");
        // The first submission carries bills with null amounts, so its task fails. The second is
        // submitted normally but produces no relation.
        String failedTask = apply(failing, true).getJSONObject("data").getString("taskId");
        String fruitlessTask = apply(fruitless, false).getJSONObject("data").getString("taskId");

        poll();

        assertEquals("5", head(failing).getString("match_status"));
        assertEquals("5", lineStatus(failing));
        // A failed task leaves its log at "2" with the reason in description. A task that ran but
        // matched nothing still ends at "1". Both set the invoice to "5".
        assertEquals("2", log(failedTask).getString("handle_status"));
        assertTrue(log(failedTask).getString("description").contains("nothing to match on"));
        assertEquals("5", head(fruitless).getString("match_status"));
        assertEquals("1", log(fruitlessTask).getString("handle_status"));
        assertEquals(0, QueryServiceHelper.query("rim_bill_match_relation", "id", null).size());
    }

    @Test
    void inPrivateModeTheEngineFetchesTheTemporaryFilesWithTheSignAndTheMatchEndsAsInPublicMode() throws Exception {
        // StubServer.start returns the base URL that request_url and baseUrl are set to.
        // openApiSign is the sign that the file links must carry.
        String base = StubServer.start();
        ImcConfigUtil.putCache("rim_bill_match", "request_url", base);
        ImcConfigUtil.putCache("rim_bill_match", "baseUrl", base + "/");
        ImcConfigUtil.putCache("rim_bill_match", "openApiSign", "sig");
        String serialNo = Fixtures.savedInvoice("04512345", "2026-11-02");
        Fixtures.inStockBill(supplier, "RK001", "软件维护", "2", "1000.00");

        assertEquals("0000", apply(serialNo, false).getString("errcode"));

        // In this mode both files are saved as rim_temp_file rows and sent as links to the
        // getfileinfo route with a fileId, rather than the download route seen in public mode.
        assertEquals(2, QueryServiceHelper.query("rim_temp_file", "id", null).size());
        JSONObject sent = BillMatchRoutes.applied().get(BillMatchRoutes.applied().size() - 1);
        assertEquals(BillMatchRoutes.PRIVATE_APPLY_PATH, sent.getString("path"));
        assertTrue(sent.getJSONObject("body").getString("candidateUrl")
                .startsWith(base + "/kapi/v2/rim/billmatch/getfileinfo?fileId="));
        assertEquals("2", head(serialNo).getString("match_status"));

        poll();

        assertEquals("3", head(serialNo).getString("match_status"));
        assertEquals("3", lineStatus(serialNo));
        assertEquals(1, QueryServiceHelper.query("rim_bill_match_relation", "id", null).size());
        // Swapping the sign in the link makes the server answer 403, so a file link is only served
        // with the configured sign.
        String wrongSign = sent.getJSONObject("body").getString("candidateUrl").replace("openApiSign=sig", "openApiSign=other");
        assertEquals(403, ((HttpURLConnection) new URL(wrongSign).openConnection()).getResponseCode());
    }

    @Test
    void aSubmittedLineThatFoundNoBillLineIsMarkedFailed() {
        JSONObject invoice = Fixtures.specialInvoice();
        // Cloning the first item and renaming its goods gives the invoice a second line that the
        // single in-stock bill does not match.
        JSONObject second = invoice.getJSONArray("items").getJSONObject(0).clone();
        second.put("goodsName", "*计算机*服务器");
        invoice.getJSONArray("items").add(second);
        // checkStatus and a string invoiceType are set before saving.
        // InvoiceSaveService.newInstance is picked by that same type string.
        invoice.put("checkStatus", "1");
        invoice.put("invoiceType", String.valueOf(invoice.get("invoiceType")));
        String serialNo = InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice).getSerialNo();
        Fixtures.inStockBill(supplier, "RK001", "软件维护", "2", "1000.00");
        apply(serialNo, false);

        poll();

        // With one line at "3" and one at "5", the head ends at "5".
        assertEquals("5", head(serialNo).getString("match_status"));
        assertEquals("3", lineStatus(serialNo, 0));
        assertEquals("5", lineStatus(serialNo, 1));
    }
}
