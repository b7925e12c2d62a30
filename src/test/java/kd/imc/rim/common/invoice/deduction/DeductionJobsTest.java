/*
 * Exercises the deduction jobs end to end against the in-memory store and the stubbed deduct
 * routes. Each test sets the fixture enterprise's channel and taxpayer type and saves an invoice.
 * It then runs batch selection, statistics and confirmation, automatic selection, agricultural
 * handling, input-table import, login checks or download saving, and asserts the flags on the
 * rim_invoice head and on the rim_select_log and rim_select_account rows. Tests share state only
 * through MemoryStore, DeductRoutes and CacheHelper, which setUp resets, so the tests that loop
 * over channel codes call setUp at the start of each pass to keep one channel's rows out of the
 * next.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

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
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewAgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CacheHelper;
import outside.server.DeductRoutes;

class DeductionJobsTest {

    /**
     * Current month as yyyyMM, computed once when the class loads; the batch selection and
     * transport tests expect this as the tax period on channel "4".
     */
    private static final String PERIOD = new SimpleDateFormat("yyyyMM").format(new Date());
    /** The tax disk's and Leqi's current period: the previous month. */
    private static final String LAST_PERIOD = new SimpleDateFormat("yyyyMM").format(kd.imc.rim.common.utils.DateUtils.addMonth(new Date(), -1));

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        DeductRoutes.clear();
        // The cached value under statistics_status_ plus the tax number lives outside MemoryStore,
        // so clearing the store alone would leave it in place.
        CacheHelper.remove("statistics_status_" + Fixtures.TAX_NO);
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
    }

    /** Sets the channel (authtype) and the taxpayer type of the fixture's enterprise. */
    private static void channel(String dkType, String taxpayerType) {
        // Loads the enterprise by the fixture tax number and writes both fields back in one save;
        // the tests change the channel and taxpayer type only through this row.
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,authtype,taxpayertype",
                new QFilter[] {new QFilter("number", "=", Fixtures.TAX_NO)});
        enterprise.set("authtype", dkType);
        enterprise.set("taxpayertype", taxpayerType);
        SaveServiceHelper.save(new DynamicObject[] {enterprise});
    }

    /** Saves the fixture's invoice and answers its select entry. */
    private static JSONArray savedInvoices() {
        // Builds a special invoice from the fixture, saves it through the save service chosen by
        // its invoiceType, then turns rim_invoice rows into the select-entry JSON that
        // BatchSelectTask and the agricultural service take.
        JSONObject invoice = Fixtures.specialInvoice();
        invoice.put("orgId", Fixtures.ORG);
        InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);
        JSONArray invoices = new JSONArray();
        // The query has no filter, so every invoice already in the store is returned, not only the
        // one just saved.
        for (DynamicObject row : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_type,invoice_code,invoice_no,electronic_no,"
                + "invoice_date,total_tax_amount,effective_tax_amount,invoice_amount,total_amount,buyer_tax_no,saler_name,saler_tax_no,"
                + "invoice_status,authenticate_flag,deduction_purpose,not_deductible_type", null)) {
            invoices.add(DeductionConstant.createSelectJson(row));
        }
        return invoices;
    }

    private static JSONObject select(JSONArray invoices) throws Exception {
        // Deductible mode "1" and rpa_select_syn "1" go with the invoices; call() runs the task on
        // the test thread and returns the JSON whose successNum, failNum and message the tests
        // read.
        JSONObject body = new JSONObject();
        body.put("invoices", invoices);
        body.put("orgId", Fixtures.ORG);
        body.put("deductibleMode", "1");
        body.put("rpa_select_syn", "1");
        return new BatchSelectTask(body, Fixtures.TAX_NO, RequestContext.get(), "勾选", "select").call();
    }

    private static DynamicObject invoiceHead() {
        // Reads the first rim_invoice row with no filter, so it assumes one invoice in the store.
        return QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,tax_period,deduction_purpose,authenticate_time", null);
    }

    @Test
    void batchSelectMarksTheInvoicesOnTheEtaxAndTheTaxDisk() throws Exception {
        // The same selection runs on channel "4" and channel "2"; setUp inside the loop empties
        // the store so each pass sees only its own invoice, log and account.
        for (String dkType : new String[] {"4", "2"}) {
            setUp();
            channel(dkType, "1");
            JSONObject result = select(savedInvoices());
            assertEquals(1, result.getIntValue("successNum"), dkType + " " + result);
            assertEquals(0, result.getIntValue("failNum"));
            DynamicObject head = invoiceHead();
            assertEquals("1", head.getString("authenticate_flag"));
            assertEquals("1", head.getString("deduction_purpose"));
            // For a run in month M, channel "4" expects M and channel "2" expects M minus one, as
            // LAST_PERIOD gives.
            assertEquals("4".equals(dkType) ? PERIOD : LAST_PERIOD, new SimpleDateFormat("yyyyMM").format(head.getDate("tax_period")));
            // A successful selection leaves a log and an account row, both with status "1".
            assertEquals("1", QueryServiceHelper.queryOne("rim_select_log", "handle_status", null).getString("handle_status"));
            assertEquals("1", QueryServiceHelper.queryOne("rim_select_account", "select_result", null).getString("select_result"));
        }
    }

    @Test
    void aSmallScaleTaxpayerAndALockedStatisticsTableAreRefused() throws Exception {
        // Taxpayer type "2" on channel "4" is refused before any log is written, so rim_select_log
        // stays empty.
        channel("4", "2");
        JSONObject result = select(savedInvoices());
        assertEquals(1, result.getIntValue("failNum"));
        assertTrue(QueryServiceHelper.query("rim_select_log", "id", null).isEmpty());

        // Back to taxpayer type "1", the refusal now comes from the statistics table made just
        // before: selection fails again with a non-empty message and still writes no log.
        channel("4", "1");
        JSONObject create = new JSONObject();
        create.put("taxNo", Fixtures.TAX_NO);
        new NewEtaxDeductService(Fixtures.ORG).createStatisticTable(create);
        result = select(savedInvoices());
        assertEquals(1, result.getIntValue("failNum"));
        assertTrue(result.getString("message").length() > 0);
        assertTrue(QueryServiceHelper.query("rim_select_log", "id", null).isEmpty());
    }

    /** The e-tax ("4") and the tax disk asked asynchronously ("1"), whose confirmation needs the stored password. */
    @Test
    void statisticsRunSelectsCreatesAndConfirmsThenMovesTheFlags() throws Exception {
        for (String dkType : new String[] {"4", "1"}) {
            setUp();
            channel(dkType, "1");
            select(savedInvoices());
            // A new log carrying only tax number, org and the confirm secret inside the
            // result_json_tag JSON; the same object is passed to every deduct call below.
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
            log.set("tax_no", Fixtures.TAX_NO);
            log.set("org", Fixtures.ORG);
            log.set("result_json_tag", "{\"confirm_secret\":\"pw\"}");
            SaveServiceHelper.save(new DynamicObject[] {log});
            // Each deduct call moves the log one stage on: handle_status "3" with
            // statistics_status "31", then statistics_status "32", then handle_status "1" with the
            // invoice's authenticate_flag at "2". The assertions read the log object in memory,
            // not the stored row.
            BatchDeductHandleService.deduct(log);
            assertEquals("3", log.getString("handle_status"));
            assertEquals("31", log.getString("statistics_status"));
            BatchDeductHandleService.deduct(log);
            assertEquals("32", log.getString("statistics_status"), dkType + " " + log.getString("description"));
            CacheHelper.remove("rim_skssq" + Fixtures.TAX_NO); // the remembered period has expired by the confirmation's answer
            BatchDeductHandleService.deduct(log);
            assertEquals("1", log.getString("handle_status"), log.getString("description"));
            assertEquals("2", invoiceHead().getString("authenticate_flag"), dkType);
        }
    }

    @Test
    void syncStatisticsOnTheTaxDiskConfirmsAMadeTable() {
        // Channel "2": the invoice is marked selected for LAST_PERIOD directly through
        // updateBatchSelectedInvoice, and the statistics table is made beforehand, so deduct on a
        // new log goes to confirmation.
        channel("2", "1");
        savedInvoices();
        DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "id", null);
        JSONObject update = new JSONObject();
        update.put("serial_no", QueryServiceHelper.queryOne("rim_invoice", "serial_no", null).getString("serial_no"));
        update.put("authenticate_flag", "1");
        update.put("tax_period", LAST_PERIOD);
        new DeductInvoiceOperateService().updateBatchSelectedInvoice(new JSONArray(Collections.singletonList(update)), "1", Fixtures.TAX_NO);
        JSONObject create = new JSONObject();
        create.put("taxNo", Fixtures.TAX_NO);
        new AisinoDeductService(Fixtures.ORG).createStatisticTable(create);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("tax_no", Fixtures.TAX_NO);
        log.set("org", Fixtures.ORG);
        // With no result_json_tag the confirmation has no password and the log ends at
        // handle_status "2"; the same log object is deducted again once the secret is set.
        BatchDeductHandleService.deduct(log);
        assertEquals("2", log.getString("handle_status"), "no confirm password");
        log.set("result_json_tag", "{\"confirm_secret\":\"pw\"}");
        BatchDeductHandleService.deduct(log);
        assertEquals("1", log.getString("handle_status"), log.getString("description"));
        // Here the statistics status ends at "05", where the asynchronous run in the test above
        // reaches "32".
        assertEquals("05", log.getString("statistics_status"));
        assertEquals("2", invoiceHead().getString("authenticate_flag"), String.valueOf(head));
    }

    @Test
    void autoSelectionByConfigSelectsTheMatchingInvoices() throws Exception {
        channel("4", "1");
        savedInvoices();
        // Puts the saved invoice into the state the automatic selection picks: authenticate_flag
        // "0", check_status "1", deduction_flag "1", cancel_select_type "0" and auto_select_num 0.
        DynamicObject head = BusinessDataServiceHelper.loadSingle("rim_invoice", "id", new QFilter[0]);
        head.set("authenticate_flag", "0");
        head.set("check_status", "1");
        head.set("deduction_flag", "1");
        head.set("cancel_select_type", "0");
        head.set("auto_select_num", 0);
        SaveServiceHelper.save(new DynamicObject[] {head});
        // The config row is new and never saved, so autoDeductSelect runs on its default field
        // values.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("rim_deduct_config");
        new AutoDeductSelectService().autoDeductSelect(config, Fixtures.ORG, Fixtures.TAX_NO);
        // the e-tax answers the batch later: the invoice is "selecting" until its log is handled
        assertEquals("5", invoiceHead().getString("authenticate_flag"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("rim_select_log",
                "batch_no,tax_no,org,select_type,select_opera_type,operate_type,bill_type,tax_period,handle_status", new QFilter[0]);
        // The log written by the automatic run carries select_opera_type "2".
        assertEquals("2", log.getString("select_opera_type"));
        // Handling the log through the single-batch task moves the invoice from "5" to "1" and the
        // log's handle_status to "1".
        new AsyncDeductSingleServiceTask(RequestContext.get(), log).call();
        assertEquals("1", invoiceHead().getString("authenticate_flag"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_select_log", "handle_status", null).getString("handle_status"));
    }

    /** A new invoice's automatic selection counts, on the e-tax that answers later and on the tax disk that answers at once. */
    @Test
    void automaticSelectionCountsOnTheInvoice() {
        // On channel "4" the invoice waits at "5" for its log; on "2" it is "1" at once. Either
        // way one automatic run leaves auto_select_num at 1.
        for (String dkType : new String[] {"4", "2"}) {
            setUp();
            channel(dkType, "1");
            Fixtures.savedInvoice("04512345", "2026-11-02");
            new AutoDeductSelectService().autoDeductSelect(BusinessDataServiceHelper.newDynamicObject("rim_deduct_config"), Fixtures.ORG, Fixtures.TAX_NO);
            DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,auto_select_num", null);
            assertEquals("4".equals(dkType) ? "5" : "1", head.getString("authenticate_flag"), dkType);
            assertEquals(1, head.getInt("auto_select_num"), dkType);
        }
    }

    /** Sends the invoices to the e-tax agricultural confirmation (mode 13) and handles the batch's log as the job does. */
    private static void agricBatchHandled(JSONArray invoices) throws Exception {
        // The log is loaded with no filter, so the helper expects the batch's log to be the only
        // one in the store.
        new NewAgricInvoiceHandleService().batchSelectInvoices(new JSONObject().fluentPut("orgId", Fixtures.ORG)
                .fluentPut("deductibleMode", "13").fluentPut("invoices", invoices));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("rim_select_log",
                "batch_no,tax_no,org,select_type,operate_type,bill_type,tax_period,handle_status", new QFilter[0]);
        new AsyncDeductSingleServiceTask(RequestContext.get(), log).call();
    }

    @Test
    void agriculturalBatchIsPolledAsHandlingNotAsSelection() throws Exception {
        channel("4", "1");
        agricBatchHandled(savedInvoices());
        // Handling sets agric_handle_status to "1" while authenticate_flag stays "0", so the
        // agricultural batch is not counted as a deductible selection.
        DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,agric_handle_status", null);
        assertEquals("1", head.getString("agric_handle_status"));
        assertEquals("0", head.getString("authenticate_flag"));
    }

    @Test
    void agriculturalConfirmationKeepsThePartialAmountsAndIsNoDeductibleSelection() throws Exception {
        channel("4", "1");
        JSONArray invoices = savedInvoices();
        // The partial amounts ride on the select entry and land on the head; compareTo is used so
        // a stored 50 and 50.00 count as equal.
        invoices.getJSONObject(0).fluentPut("agricPartialAmount", "50.00").fluentPut("agricPartialTaxAmount", "80.00");
        agricBatchHandled(invoices);
        DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "agric_partial_amount,agric_partial_taxamount", null);
        assertEquals(0, new java.math.BigDecimal("50.00").compareTo(head.getBigDecimal("agric_partial_amount")));
        assertEquals(0, new java.math.BigDecimal("80.00").compareTo(head.getBigDecimal("agric_partial_taxamount")));
        // The e-tax statistics table's tjxx array stays empty after the agricultural confirmation.
        JSONObject table = new NewEtaxDeductService(Fixtures.ORG).getStatisticTable(new JSONObject().fluentPut("taxNo", Fixtures.TAX_NO));
        assertTrue(table.getJSONObject("data").getJSONArray("tjxx").isEmpty(), table.toJSONString());
    }

    @Test
    void operateServiceMarksSelectingTransportAndAgriculturalHandling() throws Exception {
        channel("4", "1");
        savedInvoices();
        String serial = QueryServiceHelper.queryOne("rim_invoice", "serial_no", null).getString("serial_no");
        DeductInvoiceOperateService service = new DeductInvoiceOperateService();
        // With a null filter every invoice is returned as a map; each row carries an items key
        // besides the requested fields.
        java.util.List<java.util.Map<String, Object>> rows = service.queryNoVatDedectInvoiceData(null, "serial_no,invoice_type,invoice_no");
        assertEquals("04512345", rows.get(0).get("invoice_no"));
        assertTrue(rows.get(0).containsKey("items"), String.valueOf(rows.get(0).keySet()));

        // Marking "5" with the extra "1" and "2" arguments also leaves auto_select_num at 1; the
        // later call with only "0" puts the flag back to "0".
        service.updateMainInvoiceSelecting(Collections.singletonMap(serial, "5"), "1", "2");
        DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,auto_select_num", null);
        assertEquals("5", head.getString("authenticate_flag"));
        assertEquals(1, head.getInt("auto_select_num"));
        service.updateMainInvoiceSelecting(Collections.singletonMap(serial, "0"), "0");
        assertEquals("0", invoiceHead().getString("authenticate_flag"));

        // Transport deduction with flag "1", today's date and purpose "6" sets transport_deduction
        // "1", an effective tax amount of 60 and the current month as tax period.
        service.transportDeductBySerialNo(Collections.singletonList(serial), "1", new Date(), "6", "2");
        head = QueryServiceHelper.queryOne("rim_invoice", "transport_deduction,tax_period,effective_tax_amount", null);
        assertEquals("1", head.getString("transport_deduction"));
        assertEquals(0, new java.math.BigDecimal("60").compareTo(head.getBigDecimal("effective_tax_amount")));
        assertEquals(PERIOD, new SimpleDateFormat("yyyyMM").format(head.getDate("tax_period")));
        DynamicObject account = null;
        // Up to 100 tries 20 ms apart, about two seconds in all; if the row never appears, account
        // stays null and the assertion below throws.
        for (int i = 0; i < 100 && account == null; i++) { // the select record is saved on a pool thread
            Thread.sleep(20);
            account = QueryServiceHelper.queryOne("rim_select_account", "deduction_purpose", null);
        }
        assertEquals("6", account.getString("deduction_purpose"));

        JSONObject agric = new JSONObject();
        agric.put("serial_no", serial);
        agric.put("deduction_purpose", "1");
        agric.put("agric_partial_amount", "500");
        // Agricultural handling with mode "15" sets handling status "1", pre-handle type "5",
        // purchase_ticket "1" and deduction_flag "1".
        service.updateAgricHandleInvoice(new JSONArray(Collections.singletonList(agric)), "15", Fixtures.TAX_NO);
        head = QueryServiceHelper.queryOne("rim_invoice", "agric_handle_status,agric_prehandletype,purchase_ticket,deduction_flag", null);
        assertEquals("1", head.getString("agric_handle_status"));
        assertEquals("5", head.getString("agric_prehandletype"));
        assertEquals("1", head.getString("purchase_ticket"));
        assertEquals("1", head.getString("deduction_flag"));
    }

    @Test
    void inputTableRowsBecomeInvoicesAndLoginIsCheckedPerTaxNumber() {
        channel("4", "1");
        JSONObject invoice = Fixtures.specialInvoice();
        // The input-table row uses the getAwsType code of the paper special invoice and carries
        // the selected flag, the current period and purpose "1", which the resulting head must
        // match.
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType());
        invoice.put("authenticateFlag", "1");
        invoice.put("taxPeriod", PERIOD);
        invoice.put("deductionPurpose", "1");
        kd.imc.rim.common.utils.DeductionUtils.saveInvoiceToInputTable(new JSONArray(Collections.singletonList(invoice)),
                Fixtures.ORG, Fixtures.TAX_NO, "B1");
        // handleInputTable takes ids, so every input-table id is collected; afterwards the row's
        // status is "1" and a rim_invoice head exists.
        Object[] ids = QueryServiceHelper.query("rim_input_table", "id", null).stream().map(r -> r.get("id")).toArray();
        kd.imc.rim.common.utils.DeductionUtils.handleInputTable(ids);
        assertEquals("1", QueryServiceHelper.queryOne("rim_input_table", "status", null).getString("status"));
        DynamicObject head = invoiceHead();
        assertEquals("1", head.getString("authenticate_flag"));
        assertEquals(PERIOD, new SimpleDateFormat("yyyyMM").format(head.getDate("tax_period")));

        // Login is checked per tax number against this bdm_etax_account row, and each result is
        // written into the cache JSON under that tax number.
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bdm_etax_account");
        account.set("tax_no", Fixtures.TAX_NO);
        account.set("account", "13800000000");
        SaveServiceHelper.save(new DynamicObject[] {account});
        JSONObject cache = new JSONObject();
        cache.put(Fixtures.TAX_NO, new JSONObject());
        // With an account set and no login page required, the check passes and records
        // login_status "1".
        assertTrue(DeductInvoiceOperateService.bathchCheckTaxLoginStatus(Collections.singleton(Fixtures.TAX_NO), cache));
        assertEquals("1", cache.getJSONObject(Fixtures.TAX_NO).getString("login_status"), cache.toJSONString());
        // Once the route demands a login page for the account, the check fails and records
        // check_result "0".
        DeductRoutes.needLoginPage("13800000000", true);
        assertTrue(!DeductInvoiceOperateService.bathchCheckTaxLoginStatus(Collections.singleton(Fixtures.TAX_NO), cache));
        assertEquals("0", cache.getJSONObject(Fixtures.TAX_NO).getString("check_result"));
        // An empty account also fails, this time with a non-empty check_msg.
        account.set("account", "");
        SaveServiceHelper.save(new DynamicObject[] {account});
        assertTrue(!DeductInvoiceOperateService.bathchCheckTaxLoginStatus(Collections.singleton(Fixtures.TAX_NO), cache));
        assertTrue(cache.getJSONObject(Fixtures.TAX_NO).getString("check_msg").length() > 0);
    }

    @Test
    void downloadedInvoicesAreSavedForTheOrg() {
        channel("4", "1");
        JSONObject invoice = Fixtures.specialInvoice();
        // Here the type is the getCode value, not the getAwsType one used for the input table; the
        // saved head keeps the invoice number and the fixed resource label asserted below.
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        new DeductInvoiceOperateService().asyncSaveDownInvoice(Collections.singletonList(invoice), Fixtures.ORG, "1", Fixtures.TAX_NO);
        DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "invoice_no,org,resource", null);
        assertEquals("04512345", head.getString("invoice_no"));
        assertEquals("电子税局下载", head.getString("resource"));
    }
}
