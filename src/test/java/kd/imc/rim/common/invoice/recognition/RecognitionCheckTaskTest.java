/*
 * Tests recognition-and-check tasks built by RecognitionCheckTask.newInstance in local or remote
 * form, and the page cache that records each file's status, failure cause and recognised invoices.
 * setUp clears the store and stubs, issues the special invoice at the tax-authority stub, clears
 * the page cache and turns multi-tenant mode off. Building a task already puts a "waiting" entry
 * for its file under the page; call() replaces it with "success" or "fail". The tests cover an
 * image, an Excel sheet, a zip of XML, a broken workbook, the remote path and invoice
 * classification.
 */
package kd.imc.rim.common.invoice.recognition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.ExcelBooks;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.RecognitionRoutes;
import outside.server.StubServer;
import outside.server.TaxAuthority;
import outside.server.TenantRoutes;

class RecognitionCheckTaskTest {

    /**
     * All tasks share this page key, so each file's status accumulates in one map.
     */
    private static final String PAGE = "page-1";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        RecognitionRoutes.clear();
        Fixtures.connectChannels();
        TaxAuthority.issue(Fixtures.specialInvoice());
        // The page cache is cleared separately from the memory store so earlier tests' entries
        // don't show.
        RecognitionCheckParentTask.clearCacheFile(PAGE);
        ImcConfigUtil.putCache("rim_multitenant", "enable", "0");
    }

    /**
     * remote picks the remote variant; url and fileName point at a file already stored.
     */
    private static RecognitionCheckParentTask task(boolean remote, String url, String fileName) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("orgId", Fixtures.ORG);
        return new RecognitionCheckTask(RequestContext.get(), "web", PAGE, new JSONObject(), customParam, url, fileName)
                .newInstance(remote);
    }

    @Test
    void scannedImageExcelAndZipAreHandledAndTheirStatusCachedForThePage() throws Exception {
        String image = ExcelBooks.store("scan.jpg", Fixtures.markedImage(Fixtures.specialInvoice()));
        RecognitionCheckParentTask imageTask = task(false, image, "scan.jpg");
        // The waiting status exists right after construction, before call().
        assertEquals("waiting", RecognitionCheckParentTask.queryCacheFile(PAGE).getString(image));
        assertEquals("0000", imageTask.call().getString("errcode"));
        assertEquals("success", RecognitionCheckParentTask.queryCacheFile(PAGE).getString(image));
        // Recognised invoices are looked up by file url, not by page, and come back as an array.
        assertEquals("04512345", RecognitionCheckParentTask.queryCacheFileResult(image).getJSONObject(0).getString("invoiceNo"));

        // One sheet with a header row and one row of code, number, date, empty check code and
        // amount.
        String excel = ExcelBooks.store("check.xlsx", ExcelBooks.xlsx("查验", new String[][] {
                { "发票代码", "发票号码", "开票日期", "校验码", "金额" }, { "3100231130", "04512345", "2026-11-02", "", "1000.00" } }));
        task(false, excel, "check.xlsx").call();
        assertEquals("04512345", RecognitionCheckParentTask.queryCacheFileResult(excel).getJSONObject(0).getString("invoiceNo"));

        String xml = "<EInvoice><Header><EIid>04512345</EIid><InvoiceCode>3100231130</InvoiceCode>"
                + "<LabelName>增值税专用发票</LabelName></Header><EInvoiceData><BasicInformation>"
                + "<RequestTime>2026-11-02 10:00:00</RequestTime><TotalAmWithoutTax>1000.00</TotalAmWithoutTax>"
                + "<TotalTaxAm>60.00</TotalTaxAm><TotalTax-includedAmount>1060.00</TotalTax-includedAmount>"
                + "</BasicInformation></EInvoiceData></EInvoice>";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream, which writes the archive's central directory;
        // read before closing, the bytes would not form a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("a.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        String zipUrl = ExcelBooks.store("e.zip", zipped.toByteArray());
        task(false, zipUrl, "e.zip").call();
        assertEquals("success", RecognitionCheckParentTask.queryCacheFile(PAGE).getString(zipUrl));

        // Bytes that are not a workbook make the task fail, with a cause mentioning 格式.
        String bad = ExcelBooks.store("bad.xlsx", "no workbook".getBytes(StandardCharsets.UTF_8));
        task(false, bad, "bad.xlsx").call();
        assertEquals("fail", RecognitionCheckParentTask.queryCacheFile(PAGE).getString(bad));
        assertTrue(RecognitionCheckParentTask.queryCacheCause(PAGE).getString(bad).contains("格式"));

        // Clearing removes every file entry for the page, not one file.
        RecognitionCheckParentTask.clearCacheFile(PAGE);
        assertTrue(RecognitionCheckParentTask.queryCacheFile(PAGE).isEmpty());
    }

    @Test
    void remoteTaskSendsTheFileToTheOtherTenantAndQueuesItsFiles() throws Exception {
        ImcConfigUtil.putCache("rim_multitenant", "enable", "1");
        // Points the remote task at the tenant routes of the stub server.
        ImcConfigUtil.putCache("rim_multitenant", "url", StubServer.baseUrl() + TenantRoutes.BASE);
        String image = ExcelBooks.store("remote.jpg", Fixtures.markedImage(Fixtures.specialInvoice()));
        JSONObject result = task(true, image, "remote.jpg").call();
        assertEquals("0000", result.getString("errcode"));
        assertEquals("success", RecognitionCheckParentTask.queryCacheFile(PAGE).getString(image));
        // The remote call queues exactly one rim_invoice_file_aws row marked with down_type
        // tenant.
        assertEquals(1, QueryServiceHelper.query("rim_invoice_file_aws", "id",
                new QFilter("down_type", "=", "tenant").toArray()).size());
    }

    @Test
    void aClassifiedInvoiceKeepsItsSystemClassesEvenWhenItAlreadyHasAClass() {
        Fixtures.saveInvoice("04512345");
        long mainId = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("invoice_no", "=", "04512345").toArray())
                .getLong("id");
        JSONObject telecom = new JSONObject().fluentPut("goodsName", "*电信服务*基础电信服务");
        // mainId ties the invoice to the saved rim_invoice row, which is where classOfInvoice
        // writes ext_info.
        JSONObject invoice = Fixtures.specialInvoice().fluentPut("mainId", mainId)
                .fluentPut("items", new JSONArray().fluentAdd(telecom));
        RecognitionCheckParentTask.classOfInvoice(new JSONArray().fluentAdd(invoice));
        invoice.put("invoiceType", InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
        invoice.getJSONArray("items").add(new JSONObject().fluentPut("goodsName", "*教育服务*保教费"));
        // The second call meets an invoice classified by the first, with a changed type and one
        // more item, and must still write the system classes of both items.
        RecognitionCheckParentTask.classOfInvoice(new JSONArray().fluentAdd(invoice));
        String extInfo = QueryServiceHelper.queryOne("rim_invoice", "ext_info", new QFilter("id", "=", mainId).toArray())
                .getString("ext_info");
        assertEquals("11,9", JSONObject.parseObject(extInfo).getString("sys_mulclass"));
    }
}
