/*
 * Checks how asynchronous selection batches are settled when their results are polled, on channel
 * "5" served by LqDeductService and on the e-tax channel "4", including the agricultural
 * confirmation. setUp resets every stub and store, issues the fixture invoice dated today to the
 * TaxAuthority stub and saves it locally, keeping its serial number for the helpers. Each test
 * builds or sends a batch, leaves the invoice at "selecting" ("5") or handling, then polls through
 * AsyncDeductSingleServiceTask or a querySelectResult method. It then asserts the invoice flags,
 * the log's status and counts, and the account's select_result.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSingleServiceTask;
import kd.imc.rim.common.invoice.deduction.BatchSelectTask;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.DeductRoutes;
import outside.server.LeqiDeduct;
import outside.server.TaxAuthority;

class AsyncSelectResultTest {

    /**
     * Today as yyyy-MM-dd, used for both the issued and the saved invoice so the two agree.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Serial number of the invoice saved in setUp; handlingBatch writes it into the account row
     * and the selecting update is keyed on it.
     */
    private String serial;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        LeqiDeduct.clear();
        DeductRoutes.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        JSONObject issued = Fixtures.specialInvoice();
        issued.put("invoiceDate", TODAY);
        // Issuing the invoice at the stub authority is what lets the channel answer for it; the
        // second invoice in the batch-task test is saved without this and is refused.
        TaxAuthority.issue(issued);
        serial = Fixtures.savedInvoice("04512345", TODAY);
    }

    private JSONArray selectEntries() {
        // One select entry built from the first rim_invoice row found, which is the setUp invoice
        // unless a test saves more.
        return new JSONArray().fluentAdd(DeductionConstant.createSelectJson(QueryServiceHelper.queryOne("rim_invoice",
                "serial_no,invoice_type,invoice_code,invoice_no,electronic_no,invoice_date,total_tax_amount,effective_tax_amount,"
                        + "invoice_amount,total_amount,buyer_tax_no,saler_name,saler_tax_no,invoice_status,authenticate_flag,"
                        + "deduction_purpose,not_deductible_type", null)));
    }

    private JSONObject agricParam() {
        JSONObject param = new JSONObject();
        param.put("taxNo", Fixtures.TAX_NO);
        param.put("orgId", Fixtures.ORG);
        // Mode "13" sends the invoice to the agricultural confirmation rather than a deductible
        // selection.
        param.put("deductibleMode", "13");
        param.put("invoices", selectEntries());
        return param;
    }

    private static DynamicObject head() {
        return QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,tax_period,agric_handle_status,purchase_ticket", null);
    }

    /** Sends the invoice to the Leqi selection and writes the handling log and account of the batch, as a sender would. */
    private DynamicObject leqiBatch() {
        JSONObject select = new JSONObject();
        select.put("taxNo", Fixtures.TAX_NO);
        select.put("deductibleMode", "1");
        select.put("billType", "0");
        select.put("invoices", selectEntries());
        // The batch number comes from the data object of the gxInvoices answer and keys both the
        // log and the account written next.
        String batchNo = new LqDeductService(Fixtures.ORG).gxInvoices(select).getJSONObject("data").getString("batchNo");
        return handlingBatch(batchNo, "1");
    }

    /** The handling log and account of a batch of the invoice with the purpose, and the invoice set to selecting. */
    private DynamicObject handlingBatch(String batchNo, String purpose) {
        // select_type "2", handle_status "3" and total_num 1 describe a pending batch of one
        // invoice; create_time is what the waiting-days check measures from.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("tax_no", Fixtures.TAX_NO);
        log.set("org", Fixtures.ORG);
        log.set("batch_no", batchNo);
        log.set("bill_type", "0");
        log.set("operate_type", purpose);
        log.set("select_type", "2");
        log.set("handle_status", "3");
        log.set("total_num", 1);
        log.set("create_time", new Date());
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
        account.set("batch_no", batchNo);
        account.set("serial_no", serial);
        account.set("invoice_code", "3100231130");
        account.set("invoice_no", "04512345");
        account.set("deduction_purpose", purpose);
        account.set("handle_status", "3");
        SaveServiceHelper.save(new DynamicObject[] {log, account});
        // With only the map, updateMainInvoiceSelecting sets the invoice's authenticate_flag to
        // "5", the state every poll starts from.
        new DeductInvoiceOperateService().updateMainInvoiceSelecting(Collections.singletonMap(serial, "5"));
        return log;
    }

    private static String previousMonth() {
        // Previous month as yyyyMM, the tax period channel "5" stamps on a selected invoice.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        return new SimpleDateFormat("yyyyMM").format(calendar.getTime());
    }

    @Test
    void leqiSelectBatchTakesTheSuccessThenAnAlreadySelectedFailure() throws Exception {
        Fixtures.channel("5");
        DynamicObject log = leqiBatch();
        // The first poll succeeds: one success on the log, account result "1", invoice flag "1"
        // with last month's period and one purpose row saved.
        new AsyncDeductSingleServiceTask(RequestContext.get(), log).call();
        assertEquals("1", log.getString("handle_status"));
        assertEquals(1, log.getInt("success_num"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_select_account", "select_result", null).getString("select_result"));
        assertEquals("1", head().getString("authenticate_flag"));
        assertEquals(previousMonth(), new SimpleDateFormat("yyyyMM").format(head().getDate("tax_period")));
        assertEquals(1, QueryServiceHelper.query("rim_leqi_purpose", "serial_no,operate_type", null).size());

        // selecting it again: the channel answers "already selected", the invoice leaves "selecting"
        MemoryStore.delete("rim_select_log", new QFilter[0]);
        MemoryStore.delete("rim_select_account", new QFilter[0]);
        DynamicObject again = leqiBatch();
        // querySelectResult updates the passed log object, so its success_num and fail_num are
        // read from it directly.
        new LqAsyncDeductSelectService().querySelectResult(again);
        DynamicObject account = QueryServiceHelper.queryOne("rim_select_account", "select_result,description", null);
        assertEquals("19", account.getString("select_result"));
        assertEquals("0", head().getString("authenticate_flag"));
        assertEquals(0, again.getInt("success_num"));
        assertEquals(1, again.getInt("fail_num"));
    }

    /** A batch select through the task: the invoice unknown to the channel is refused, the other waits in handling for its log. */
    @Test
    void leqiBatchSelectThroughTheTaskIsHandlingUntilItsLogIsPolled() throws Exception {
        Fixtures.channel("5");
        Fixtures.savedInvoice("04599999", TODAY);
        JSONArray entries = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_type,invoice_code,invoice_no,invoice_date,"
                + "total_tax_amount,effective_tax_amount,invoice_amount,total_amount,authenticate_flag", null)) {
            entries.add(DeductionConstant.createSelectJson(row));
        }
        JSONObject body = new JSONObject().fluentPut("invoices", entries).fluentPut("orgId", Fixtures.ORG).fluentPut("deductibleMode", "1");
        // The batch holds the issued invoice and one the channel does not know: one success, one
        // failure whose message carries the channel's refusal, a single account row and a log left
        // at "3".
        JSONObject result = new BatchSelectTask(body, Fixtures.TAX_NO, RequestContext.get(), "勾选", "select").call();
        assertEquals(1, result.getIntValue("successNum"), result.toJSONString());
        assertEquals(1, result.getIntValue("failNum"));
        assertTrue(result.getString("message").contains("查无此票"), result.getString("message"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("rim_select_log", "batch_no,tax_no,org,bill_type,operate_type,"
                + "select_type,handle_status,total_num,tax_period,create_time", new QFilter[0]);
        assertEquals("3", log.getString("handle_status"));
        assertEquals(1, QueryServiceHelper.query("rim_select_account", "id", null).size());
        assertEquals("5", QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag", new QFilter[] {new QFilter("serial_no", "=", serial)})
                .getString("authenticate_flag"));

        // Only polling the log settles the selecting invoice to "1" with last month's period.
        new AsyncDeductSingleServiceTask(RequestContext.get(), log).call();
        DynamicObject selected = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,tax_period", new QFilter[] {new QFilter("serial_no", "=", serial)});
        assertEquals("1", selected.getString("authenticate_flag"));
        assertEquals(previousMonth(), new SimpleDateFormat("yyyyMM").format(selected.getDate("tax_period")));
        assertEquals("1", QueryServiceHelper.queryOne("rim_select_account", "select_result", null).getString("select_result"));
    }

    @Test
    void leqiStillHandlingWaitsUntilTheConfiguredDaysThenFailsTheBatch() {
        Fixtures.channel("5");
        DynamicObject log = leqiBatch();
        // The rim_config entry and the cached answer with returncode "10" make the poll see a
        // still-handling reply for 60 seconds; the finally block removes the cached answer so
        // later tests get real replies.
        ImcConfigUtil.putCache("rim_config", "unit_test", "1");
        CacheHelper.put("Lq-CXFPDKGXCLJG", "{\"returncode\":\"10\",\"returnmsg\":\"handling\"}", 60);
        try {
            new LqAsyncDeductSelectService().querySelectResult(log);
            // A first poll of a fresh batch leaves the log at "3" and the invoice at "5".
            assertEquals("3", QueryServiceHelper.queryOne("rim_select_log", "handle_status", null).getString("handle_status"));
            assertEquals("5", head().getString("authenticate_flag"));

            // Backdating create_time by 11 days (11 × 24 × 3600 × 1000 ms) puts the batch past the
            // waiting limit, so the same reply now fails the log with one failure, account result
            // "31" and the invoice back at "0".
            log.set("create_time", new Date(System.currentTimeMillis() - 11L * 24 * 3600 * 1000));
            new LqAsyncDeductSelectService().querySelectResult(log);
            DynamicObject saved = QueryServiceHelper.queryOne("rim_select_log", "handle_status,fail_num", null);
            assertEquals("2", saved.getString("handle_status"));
            assertEquals(1, saved.getInt("fail_num"));
            assertEquals("31", QueryServiceHelper.queryOne("rim_select_account", "select_result", null).getString("select_result"));
            assertEquals("0", head().getString("authenticate_flag"));
        } finally {
            CacheHelper.remove("Lq-CXFPDKGXCLJG");
        }
    }

    /** A cancel batch (purpose "-1") whose query fails: the cancel never happened, the invoice is selected again. */
    @Test
    void etaxCancelBatchFailingInItsQueryLeavesTheInvoiceSelected() {
        Fixtures.channel("4");
        // The batch number was never sent to the channel, so the query below fails.
        DynamicObject log = handlingBatch("etax-cancel-1", "-1");

        // the channel does not know the batch: the query fails
        new NewEtaxAsyncDeductSelectService().querySelectResult(log);
        // Since the cancel did not take place, the flag goes from "5" back to "1", not to "0" as
        // for a failed selection.
        assertEquals("2", QueryServiceHelper.queryOne("rim_select_log", "handle_status", null).getString("handle_status"));
        assertEquals("1", head().getString("authenticate_flag"));
    }

    @Test
    void agriculturalConfirmIsHandlingUntilItsBatchIsAnswered() {
        Fixtures.channel("4");
        JSONObject param = agricParam();
        NewAgricInvoiceHandleService service = new NewAgricInvoiceHandleService();
        // selectedResult sends the confirmation and returns successNum and batchNo; the invoice
        // stays at agric_handle_status "3" and the log has select_type "8" until the batch is
        // queried.
        Map<String, Object> result = service.selectedResult(new NewEtaxDeductService(Fixtures.ORG), param);
        assertEquals(1, result.get("successNum"));
        assertEquals("3", head().getString("agric_handle_status"));
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "select_type,handle_status", null);
        assertEquals("8", log.getString("select_type"));

        // queryAsyncSelectResult resolves the given batch numbers: handling status and
        // purchase_ticket become "1" and the log is handled.
        service.queryAsyncSelectResult(Collections.singletonList((String) result.get("batchNo")));
        assertEquals("1", head().getString("agric_handle_status"));
        assertEquals("1", head().getString("purchase_ticket"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_select_log", "handle_status", null).getString("handle_status"));
    }

    @Test
    void agriculturalConfirmRefusedOrUnknownToTheChannelLeavesTheInvoiceNotHandled() {
        Fixtures.channel("4");
        JSONObject param = agricParam();
        NewAgricInvoiceHandleService service = new NewAgricInvoiceHandleService();
        Map<String, Object> result = service.selectedResult(new NewEtaxDeductService(Fixtures.ORG), param);
        // the channel has forgotten the batch: its query fails, the batch and the invoice fail
        DeductRoutes.clear();
        service.queryAsyncSelectResult(Collections.singletonList((String) result.get("batchNo")));
        // The failed query fails the log with "2" and puts the invoice's handling status to "0".
        assertEquals("2", QueryServiceHelper.queryOne("rim_select_log", "handle_status", null).getString("handle_status"));
        assertEquals("0", head().getString("agric_handle_status"));

        // a made statistics table locks the handling: the batch fails at once
        JSONObject create = new JSONObject();
        create.put("taxNo", Fixtures.TAX_NO);
        // param is reused for a second confirmation; with the statistics table now made,
        // selectedResult reports failNum 1 and a non-empty message.
        new NewEtaxDeductService(Fixtures.ORG).createStatisticTable(create);
        result = service.selectedResult(new NewEtaxDeductService(Fixtures.ORG), param);
        assertEquals(1, result.get("failNum"));
        assertTrue(((String) result.get("message")).length() > 0);
    }
}
