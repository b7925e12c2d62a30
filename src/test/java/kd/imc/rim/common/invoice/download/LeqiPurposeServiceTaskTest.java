/*
 * Tests the task that takes one rim_leqi_purpose row, asks the deduction channel stub about its
 * invoice and writes the outcome back to that row and to the invoice head or the downloaded
 * invoice record. setUp resets the in-memory store and both stubs, issues one special invoice
 * dated today at the tax-authority stub, saves the matching invoice and sends two requests to the
 * deduction stub. purposeRow saves a request row, runs the task on the calling thread and reloads
 * the row, so every assertion reads persisted state. Tests share state only through the static
 * stubs and the memory store, all cleared before each test.
 */
package kd.imc.rim.common.invoice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import outside.server.LeqiDeduct;
import outside.server.TaxAuthority;

class LeqiPurposeServiceTaskTest {

    /**
     * Computed once at class load; it is both the date issued to the tax-authority stub and the
     * date of the saved invoice, so the two always match.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** The Leqi channel's current period: the previous month. */
    private static final String PERIOD;

    static {
        // Calendar.add rolls the year back as well, so a run in January yields December of the
        // previous year in yyyyMM form.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        PERIOD = new SimpleDateFormat("yyyyMM").format(calendar.getTime());
    }

    /**
     * Serial number of the invoice saved in setUp; purposeRow puts it on each row except those of
     * operate type "2".
     */
    private String serial;

    @BeforeEach
    void setUp() {
        // The stubs and the store are cleared before channels are connected, so no earlier test's
        // invoices or deduction records are visible.
        MemoryStore.clear();
        TaxAuthority.clear();
        LeqiDeduct.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        Fixtures.channel("5");
        JSONObject issued = Fixtures.specialInvoice();
        issued.put("invoiceDate", TODAY);
        TaxAuthority.issue(issued);
        // The invoice number saved here is the one both channel requests and the successful
        // purpose rows name.
        serial = Fixtures.savedInvoice("04512345", TODAY);
        // the channel holds the invoice selected for deduction and recorded
        JSONObject row = new JSONObject().fluentPut("fpdm", "3100231130").fluentPut("fphm", "04512345");
        LeqiDeduct.send(new JSONObject().fluentPut("api_type", "PLFPDKGX").fluentPut("nsrsbh", Fixtures.TAX_NO)
                .fluentPut("gxlxDm", "01").fluentPut("fpmx", new JSONArray().fluentAdd(row)));
        // row.clone() gives the second request its own object, so adding sqgxlx does not alter the
        // row already inside the first request's array.
        LeqiDeduct.send(new JSONObject().fluentPut("api_type", "PLSCRZFP").fluentPut("nsrsbh", Fixtures.TAX_NO)
                .fluentPut("fpmx", new JSONArray().fluentAdd(row.clone().fluentPut("sqgxlx", "02"))));
    }

    /**
     * Saves a request for the given operate type and invoice number, runs the task once and
     * returns the reloaded row; type "2" rows carry no serial number, so the task must find its
     * target some other way.
     */
    private DynamicObject purposeRow(String operateType, String invoiceNo) throws Exception {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
        row.set("serial_no", "2".equals(operateType) ? null : serial);
        row.set("invoice_code", "3100231130");
        row.set("invoice_no", invoiceNo);
        row.set("invoice_type", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        row.set("invoice_date", new SimpleDateFormat("yyyy-MM-dd").parse(TODAY));
        row.set("buyer_tax_no", Fixtures.TAX_NO);
        row.set("org", Fixtures.ORG);
        row.set("operate_type", operateType);
        row.set("inout", "1");
        row.set("handle_status", "0");
        // handle_num starts at 0; the retry test shows one failed attempt raising it to 1.
        row.set("handle_num", 0);
        SaveServiceHelper.save(new DynamicObject[] {row});
        new LeqiPurposeServiceTask(RequestContext.get(), row.getPkValue()).call();
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), "rim_leqi_purpose");
    }

    @Test
    void purposeOfTheCurrentPeriodMarksTheInvoiceSelectedAndRecorded() throws Exception {
        DynamicObject row = purposeRow("1", "04512345");
        // The response text is the failure message, so a wrong status shows what the channel
        // answered.
        assertEquals("1", row.getString("handle_status"), row.getString("response"));
        assertEquals("1", row.getString("fpyt"));
        // A null filter works here because setUp saved exactly one rim_invoice row.
        DynamicObject head = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,deduction_purpose,tax_period,tax_recorded_status", null);
        assertEquals("1", head.getString("authenticate_flag"));
        // The tax period written is the previous month, not the month of the invoice date.
        assertEquals(PERIOD, new SimpleDateFormat("yyyyMM").format(head.getDate("tax_period")));
        assertEquals("02", head.getString("tax_recorded_status"));
    }

    @Test
    void operateTypeTwoWritesTheDownloadedInvoiceRecord() throws Exception {
        DynamicObject down = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
        // Key built as invoice code followed by number; the purpose row has no serial, yet the
        // task is expected to update this record.
        down.set("serial_no", "3100231130" + "04512345");
        down.set("inout", "1");
        down.set("invoice_type", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        down.set("invoice_json_tag", "{\"invoiceNo\":\"04512345\"}");
        down.set("sync_status", "1");
        // Nonzero handle_num and sync_status "1" make the later checks of "2" and 0 prove the task
        // reset them.
        down.set("handle_num", 3);
        SaveServiceHelper.save(new DynamicObject[] {down});
        assertEquals("1", purposeRow("2", "04512345").getString("handle_status"));
        DynamicObject saved = QueryServiceHelper.queryOne("rim_down_input", "sync_status,handle_num,invoice_json_tag", null);
        assertEquals("2", saved.getString("sync_status"));
        assertEquals(0, saved.getInt("handle_num"));
        JSONObject json = JSONObject.parseObject(saved.getString("invoice_json_tag"));
        assertEquals("1", json.getString("fpyt"));
        // The stored JSON keeps its invoiceNo and gains fpyt and taxRecordedStatus.
        assertEquals("02", json.getString("taxRecordedStatus"));
    }

    @Test
    void unknownInvoicesAreRetriedFiveTimesAndOtherChannelsRefusedAtOnce() throws Exception {
        // The channel holds no invoice with this number, so the first attempt leaves status "0"
        // and handle_num 1, open for another try.
        DynamicObject row = purposeRow("1", "99999999");
        assertEquals("0", row.getString("handle_status"));
        assertEquals(1, row.getInt("handle_num"));
        // Raising handle_num to 5 and running again makes the task give up with status "2".
        row.set("handle_num", 5);
        SaveServiceHelper.save(new DynamicObject[] {row});
        new LeqiPurposeServiceTask(RequestContext.get(), row.getPkValue()).call();
        assertEquals("2", BusinessDataServiceHelper.loadSingle(row.getPkValue(), "rim_leqi_purpose").getString("handle_status"));

        // With channel "4" even a known invoice gets status "2" on the first attempt, and the
        // response names the buyer tax number.
        Fixtures.channel("4");
        row = purposeRow("1", "04512345");
        assertEquals("2", row.getString("handle_status"));
        assertTrue(row.getString("response").contains(Fixtures.TAX_NO));
    }
}
