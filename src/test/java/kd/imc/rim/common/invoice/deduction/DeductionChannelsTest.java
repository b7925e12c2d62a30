/*
 * Runs the deduction channels' operations against the routes set up by Fixtures.connectChannels
 * and DeductRoutes: tax period, selection, download, statistics, confirmation and recording. It
 * also covers the statistics helper, the period update task, the async log task and
 * DeductionUtils. Each channel test calls the operations in the order the channels need. A
 * selection must come before the statistics table, and the table locks out further selections
 * until it is confirmed. Shared state lives in the in-memory store and the channel routes, which
 * setUp clears before each test. The period every channel reports is the month before the current
 * one, held in LAST_PERIOD.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.MemoryStore;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.utils.DateUtils;
import outside.server.DeductRoutes;
import outside.server.TaxAuthority;

/** The channel operations of the tax disk and of Leqi against their stand-ins (job 5); statistics rows, period results, handling logs and the plugins' helpers (job 6). */
class DeductionChannelsTest {

    /**
     * Computed once when the class loads as yyyyMM of the previous month, so a run in January
     * gives December of the year before.
     */
    private static final String LAST_PERIOD = new SimpleDateFormat("yyyyMM").format(DateUtils.addMonth(new Date(), -1));

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        DeductRoutes.clear();
        TaxAuthority.clear();
        Fixtures.connectChannels();
        // All calls below run under a fixed tenant id.
        RequestContext.get().setTenantId("tenant-a");
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    private static JSONObject request(Object... keysAndValues) {
        // taxNo is always set first; a pair that also names "taxNo" overwrites it.
        JSONObject request = new JSONObject();
        request.put("taxNo", Fixtures.TAX_NO);
        // Reads keys and values in pairs, so request("batchNo", "B1") gives {taxNo, batchNo:
        // "B1"}; an odd count fails on the missing value with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return request;
    }

    /** The fixture's invoice as a selection row. */
    private static JSONArray invoices() {
        JSONObject invoice = Fixtures.specialInvoice();
        // Channels take the type's external code in invoiceType, while invoiceTypeLong carries the
        // internal code.
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType());
        invoice.put("invoiceTypeLong", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        // 60.00 is the effective tax that later turns up in the statistics as the deductible
        // amount of 60.
        invoice.put("effectiveTaxAmount", new BigDecimal("60.00"));
        invoice.put("serialNo", "S1");
        return new JSONArray().fluentAdd(invoice);
    }

    private static String status(JSONObject result) {
        // Throws NullPointerException if the reply has no data object, so error replies must not
        // be passed here.
        return result.getJSONObject("data").getString("createTjbbStatus");
    }

    @Test
    void taxDiskPeriodDownloadSelectionAndStatistics() {
        AisinoDeductService disk = new AisinoDeductService(Fixtures.ORG);
        JSONObject period = disk.queryTaxperiod(Fixtures.TAX_NO);
        assertEquals(LAST_PERIOD, period.getJSONObject("data").getString("taxPeriod"));
        // skssq starts with the period twice, joined by ";".
        assertTrue(period.getJSONObject("data").getString("skssq").startsWith(LAST_PERIOD + ";" + LAST_PERIOD));

        // Passes the whole reply as the failure message so a refusal shows its code and text.
        JSONObject select = disk.gxInvoices(request("batchNo", "B1", "deductibleMode", "1", "invoices", invoices()));
        assertEquals("0000", select.getString("errcode"), select.toJSONString());
        // The selection is looked up again by its batch number, "B1".
        JSONObject selected = disk.gxInvoicesQuery(request("batchNo", "B1"));
        assertEquals(1, selected.getJSONObject("data").getJSONArray("success").size());
        JSONObject searchOpt = new JSONObject().fluentPut("deductFlag", "1");
        JSONArray down = disk.queryInvoices(request("searchOpt", searchOpt)).getJSONArray("data");
        assertEquals("04512345", down.getJSONObject(0).getString("invoiceNo"));
        assertEquals("1", down.getJSONObject(0).getString("authenticateFlag"));
        assertEquals(LAST_PERIOD, down.getJSONObject(0).getString("taxPeriod"));
        // The same download with synctype "03" is refused with a non-"0000" code.
        assertTrue(!"0000".equals(disk.queryInvoices(request("synctype", "03", "searchOpt", searchOpt)).getString("errcode")));

        // Before any table is made, the status is "01".
        assertEquals("01", status(disk.getStatisticTable(request())));
        // With asyncFlag "1" the create call only returns a batch number, and the query on that
        // batch reports the result.
        String batchNo = disk.createStatisticTable(request("asyncFlag", "1")).getJSONObject("data").getString("batchNo");
        JSONObject made = disk.queryStatisticTable(request("batchNo", batchNo));
        assertEquals("02", status(made));
        assertEquals(true, made.getJSONObject("data").getBoolean("isFinish"));
        // Once the table exists, a new selection is refused with "0205".
        assertEquals("0205", disk.gxInvoices(request("batchNo", "B2", "deductibleMode", "1", "invoices", invoices())).getString("errcode"));
        // Confirming without a confirmSecret is refused with "0208".
        assertEquals("0208", disk.confirmStatisticTable(request()).getString("errcode"));
        batchNo = disk.confirmStatisticTable(request("confirmSecret", "pw", "asyncFlag", "1")).getJSONObject("data").getString("batchNo");
        // Confirming moves the status to "05", and getStatisticTable then reports the same.
        assertEquals("05", status(disk.queryConfirmStatisticTable(request("batchNo", batchNo))));
        assertEquals("05", status(disk.getStatisticTable(request())));
        // The drawback table answers "0200" on this channel.
        assertEquals("0200", disk.getDrawbackStatisticTable(request()).getString("errcode"));
    }

    @Test
    void leqiSelectionStatisticsDocumentsAgriculturalHandlingAndRecording() {
        LqDeductService lq = new LqDeductService(Fixtures.ORG);
        assertEquals(LAST_PERIOD, lq.queryTaxperiod(Fixtures.TAX_NO).getJSONObject("data").getString("taxPeriod"));
        // Mode "15" is the agricultural handling mode passed to agricInvoiceHandle.
        JSONObject agric = lq.agricInvoiceHandle(request("deductibleMode", "15", "invoices", invoices()));
        JSONObject handled = lq.agricInvoiceHandleQuery(request("batchNo", agric.getJSONObject("data").getString("batchNo")));
        // The fixture's special invoice comes back under fail with selectResult "40".
        assertEquals("40", handled.getJSONObject("data").getJSONArray("fail").getJSONObject(0).getString("selectResult"));

        JSONObject select = lq.gxInvoices(request("deductibleMode", "1", "invoices", invoices()));
        String batchNo = select.getJSONObject("data").getString("batchNo");
        JSONObject selected = lq.gxInvoicesQuery(request("batchNo", batchNo));
        assertEquals(LAST_PERIOD, selected.getJSONObject("data").getJSONArray("success").getJSONObject(0).getString("taxPeriod"));
        // Selects the same invoice a second time under a new batch.
        JSONObject again = lq.gxInvoicesQuery(request("batchNo", lq.gxInvoices(request("deductibleMode", "1", "invoices", invoices()))
                .getJSONObject("data").getString("batchNo")));
        // The repeat is refused with selectResult "19", so one invoice is counted in only one
        // selection.
        assertEquals("19", again.getJSONObject("data").getJSONArray("fail").getJSONObject(0).getString("selectResult"));
        // The current-period list holds the one selected invoice, marked authenticated.
        JSONArray documents = lq.quereyCurrDeductInvoices(Fixtures.TAX_NO).getJSONArray("data");
        assertEquals(1, documents.size());
        assertEquals("1", documents.getJSONObject(0).getString("authenticateFlag"));

        // Unlike the other channel, no asyncFlag is sent; the batch is still read back with
        // queryStatisticTable, here with "tjbz" set to "1".
        batchNo = lq.createStatisticTable(request()).getJSONObject("data").getString("batchNo");
        JSONObject made = lq.queryStatisticTable(request("batchNo", batchNo, "tjbz", "1"));
        assertEquals("02", status(made), made.toJSONString());
        // The table's deductible amount equals the 60.00 effective tax of the single selected
        // invoice; compareTo ignores the scale difference.
        assertEquals(0, new BigDecimal("60").compareTo(made.getJSONObject("data").getJSONArray("tjxx").getJSONObject(0).getBigDecimal("deductibleAmount")));
        // After the table is made this channel refuses selection with "0202", not "0205".
        assertEquals("0202", lq.gxInvoices(request("deductibleMode", "1", "invoices", invoices())).getString("errcode"));
        assertEquals("02", status(lq.getStatisticTable(request())));
        // Confirmation here needs no confirmSecret and still returns a batch that finishes.
        batchNo = lq.confirmStatisticTable(request()).getJSONObject("data").getString("batchNo");
        assertEquals(true, lq.queryConfirmStatisticTable(request("batchNo", batchNo)).getJSONObject("data").getBoolean("isFinish"));
        assertEquals("05", status(lq.getStatisticTable(request())));

        JSONObject record = new JSONObject();
        record.put("invoiceCode", "3100231130");
        record.put("invoiceNo", "04512345");
        record.put("invoiceDate", "2026-11-02 00:00:00");
        // The record carries the external type code as an Integer, not as a String.
        record.put("invoiceType", Integer.valueOf(InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType()));
        record.put("nextEntryMarkStatus", "01");
        record.put("taxRecordedPeriod", LAST_PERIOD);
        // The parameter check passes for this record with the second argument "1".
        assertEquals("0000", lq.checkRecordedInvoiceParam(record, "1").getString("errcode"));
        batchNo = lq.recordedCommit(request("invoices", new JSONArray().fluentAdd(record))).getJSONObject("data").getString("batchNo");
        JSONObject recorded = lq.queryRecordedCommitResult(request("batchNo", batchNo, "billType", "0"));
        assertEquals("1", recorded.getJSONObject("data").getJSONArray("success").getJSONObject(0).getString("entryResult"));
        // a customs query of the batch is answered (it holds no customs rows), not refused for a missing api_type
        assertEquals("2002", lq.queryRecordedCommitResult(request("batchNo", batchNo, "billType", "1")).getString("errcode"));
        // Commits the same record again under a new batch.
        batchNo = lq.recordedCommit(request("invoices", new JSONArray().fluentAdd(record))).getJSONObject("data").getString("batchNo");
        recorded = lq.queryRecordedCommitResult(request("batchNo", batchNo, "billType", "0"));
        // The repeat comes back under fail with entryResult "4".
        assertEquals("4", recorded.getJSONObject("data").getJSONArray("fail").getJSONObject(0).getString("entryResult"));
    }

    @Test
    void statisticRowsPeriodResultsAndAHandlingLog() throws Exception {
        // The map is keyed by external type code.
        java.util.Map<String, JSONObject> rows = StatisticService.initStatisticMap();
        // The electric special type has no row of its own, so its entries must land in another
        // row.
        assertTrue(!rows.containsKey(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType()));
        JSONObject agric = new JSONObject().fluentPut("specialTypeMark", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode())
                .fluentPut("deductionPurpose", "1").fluentPut("invoiceAmount", "100").fluentPut("effectiveTaxAmount", "9");
        // An agricultural purchase invoice is passed with the ordinary paper type.
        StatisticService.getStatictMapData(rows, agric, InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType());
        StatisticService.getStatictMapData(rows, new JSONObject().fluentPut("deductionPurpose", "2").fluentPut("effectiveTaxAmount", "13"),
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType());
        // It is counted under key "41" rather than under the ordinary paper key: one deductible
        // invoice.
        assertEquals(1, rows.get("41").getIntValue("deductibleNum"));
        // The non-deductible 13 given under the electric special type is added to the special
        // electron row.
        assertEquals(0, new BigDecimal("13").compareTo(rows.get(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType()).getBigDecimal("unDeductibleTax")));

        JSONObject saved = Fixtures.specialInvoice();
        // Saves the fixture invoice through the save service for its type, so exactly one
        // rim_invoice row exists and the null-filter query below finds it.
        InvoiceSaveService.newInstance(saved.getString("invoiceType")).save(saved);
        Object id = QueryServiceHelper.queryOne("rim_invoice", "id", null).get("id");
        JSONObject result = new JSONObject().fluentPut("authenticateFlag", "2").fluentPut("taxPeriod", LAST_PERIOD)
                .fluentPut("deductionPurpose", "1").fluentPut("invoiceStatus", "3");
        // call returns true when it applies the channel's period result to the invoice.
        assertTrue(new UpdatePeriodInvoiceTask(RequestContext.get(), id, Fixtures.ORG, result).call());
        DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,invoice_status,deduction_flag,effective_tax_amount", null);
        assertEquals("2", head.getString("authenticate_flag"));
        assertEquals("3", head.getString("invoice_status"));
        // deduction_flag ends as "0", and the effective tax stays at the saved 60 even though the
        // result carries no amount.
        assertEquals("0", head.getString("deduction_flag"));
        assertEquals(0, new BigDecimal("60").compareTo(head.getBigDecimal("effective_tax_amount")));
        // a plain "selected" from the channel does not undo an authenticated invoice
        assertEquals(false, new UpdatePeriodInvoiceTask(RequestContext.get(), id, Fixtures.ORG, new JSONObject().fluentPut("authenticateFlag", "1")).call());

        // A log row that is built but never saved, with a batch number no channel knows.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("handle_status", "1");
        log.set("batch_no", "unknown");
        // The task still returns true and leaves handle_status at "1".
        assertTrue(new AsyncDeductSingleServiceTask(RequestContext.get(), log).call());
        assertEquals("1", log.getString("handle_status"));
    }

    @Test
    void pluginHelpersTaxAmountsRetryCodesStatusCacheLoginLockAndResults() {
        Date date = DateUtils.stringToDate("2026-11-02", "yyyy-MM-dd");
        // With the last argument "1" the helper returns 9.00, which equals 109 minus 109 / 1.09.
        assertEquals(new BigDecimal("9.00"), DeductionUtils.trainTaxAmountByInvoiceDate(date, new BigDecimal("109"), "张三", null, "北京", "上海", "1"));
        // The same inputs with "2" give null.
        assertEquals(null, DeductionUtils.trainTaxAmountByInvoiceDate(date, new BigDecimal("109"), "张三", null, "北京", "上海", "2"));
        ImcConfigUtil.putCache("rim_deduction", "retry_errcode", "7001,7002");
        // The configured codes 7001 and 7002 are added to the built-in "0200", not used in its
        // place.
        assertTrue(DeductionUtils.getHolyRetryErrcodes().containsAll(java.util.Arrays.asList("0200", "7001", "7002")));

        // A cached status of "02" makes checkStatisticsStatus true, and an empty status makes it
        // false.
        DeductionUtils.setStatisticsStatusCahche(Fixtures.TAX_NO, "02");
        assertTrue(DeductionUtils.checkStatisticsStatus(Fixtures.TAX_NO, Fixtures.ORG));
        DeductionUtils.setStatisticsStatusCahche(Fixtures.TAX_NO, "");
        assertEquals(false, DeductionUtils.checkStatisticsStatus(Fixtures.TAX_NO, Fixtures.ORG));

        // The login helper finds its account by tax number in bdm_etax_account, so that row must
        // exist first.
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bdm_etax_account");
        account.set("tax_no", Fixtures.TAX_NO);
        account.set("account", "13800000000");
        SaveServiceHelper.save(new DynamicObject[] {account});
        ImcConfigUtil.putCache("rim_deduction", "e_login_lock", "1");
        // With the lock on and one retry allowed, a single refused login is enough to set the
        // lock.
        ImcConfigUtil.putCache("rim_down", "e_login_retry_times", "1");
        DeductRoutes.refuseLogin("13800000000", true);
        // The refused login comes back as "99711".
        assertEquals("99711", DeductionUtils.eTaxClientLogin(Fixtures.ORG, Fixtures.TAX_NO).getString("errcode"));
        DeductRoutes.refuseLogin("13800000000", false);
        // Logins are allowed again, but the lock set by the failure still returns "0001".
        assertEquals("0001", DeductionUtils.eTaxClientLogin(Fixtures.ORG, Fixtures.TAX_NO).getString("errcode"), "locked");
        // Removing the "e_down_login_" entry for the tax number clears the lock, and the next
        // login succeeds.
        kd.imc.rim.common.utils.CacheHelper.remove("e_down_login_" + Fixtures.TAX_NO);
        assertEquals("0000", DeductionUtils.eTaxClientLogin(Fixtures.ORG, Fixtures.TAX_NO).getString("errcode"));

        java.util.List<String> shown = new java.util.ArrayList<>();
        java.util.Map<String, String> cache = new java.util.HashMap<>();
        // A bare plugin whose view records notifications in the shown list and keeps its page
        // cache in a HashMap, so the helpers' output can be read back.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(new IFormView() {
            public void showTipNotification(String message) { shown.add("tip:" + message); }
            public void showSuccessNotification(String message) { shown.add("ok:" + message); }
            public IPageCache getPageCache() {
                return new IPageCache() {
                    public String get(String key) { return cache.get(key); }
                    public void put(String key, String value) { cache.put(key, value); }
                    public void remove(String key) { cache.remove(key); }
                };
            }
            // Every control lookup gets a new BillList, so any refresh the helpers trigger finds a
            // list.
            public Control getControl(String key) { return new BillList(); }
        });
        JSONObject info = new JSONObject().fluentPut("errcode", "0000");
        // Copies the success and failure counts from the reply into info, which is then put into
        // the page cache as the operation result.
        DeductionUtils.setOperationResult2Cache(new JSONObject().fluentPut("errcode", "0000").fluentPut("successNum", 2).fluentPut("failNum", 0), info);
        cache.put("deduct_title", "勾选");
        cache.put("operation_result", info.toJSONString());
        // The cached title and result give a success notice first, then the explicit "0202" reply
        // gives a tip, in that order in shown.
        DeductionUtils.showResult(plugin);
        DeductionUtils.showResult(plugin, new JSONObject().fluentPut("errcode", "0202").fluentPut("description", "x"), "勾选");
        // The success text starts with the cached title and includes the success count of 2.
        assertTrue(shown.get(0).startsWith("ok:勾选") && shown.get(0).contains("2"), shown.toString());
        assertTrue(shown.get(1).startsWith("tip:"), shown.toString());
    }
}
