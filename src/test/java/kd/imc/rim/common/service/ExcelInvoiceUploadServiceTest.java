/*
 * Tests importing invoices from an Excel workbook: rows of check sheets are checked against the
 * tax-authority stub and saved, typed sheets are saved by invoice type, and failed rows come back
 * in failData. A listener passed to the upload gets one result per processed row, and this class
 * collects those results in order. The tax-authority stub issues the fixture invoice before each
 * test.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.ExcelBooks;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import outside.server.TaxAuthority;

class ExcelInvoiceUploadServiceTest {

    /**
     * The column headers of the check template: code, number, date, check code and amount.
     */
    private static final String[] CHECK_HEADER = { "发票代码", "发票号码", "开票日期", "校验码", "金额" };

    /**
     * Collected in callback order, so the assertions can check which row produced which result.
     */
    private final List<RecognitionListenerResult> heard = new ArrayList<>();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        Fixtures.connectChannels();
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    /**
     * The resource value picks the upload path, and the workbook is stored first so the service
     * reads it by URL.
     */
    private JSONObject upload(String resource, byte[] workbook) {
        JSONObject businessParam = new JSONObject();
        businessParam.put("resource", resource);
        return ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(ExcelBooks.store("in.xlsx", workbook), "in.xlsx",
                heard::add, businessParam);
    }

    /**
     * Counts rows of the entity matching the filters; with no filters it counts all rows.
     */
    private static long count(String entity, QFilter... filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    @Test
    void checkTemplateRowsAreCheckedSavedAndReported() throws Exception {
        // The second row has no invoice number. One invoice is saved, one row fails, and the
        // listener hears twice, first the recognised row and then the failed one.
        JSONObject result = upload("收票管理", ExcelBooks.xlsx("查验", new String[][] { CHECK_HEADER,
                { "3100231130", "04512345", "2026-11-02", "", "1000.00" },
                { "3100231130", "", "2026-11-02", "", "1000.00" } }));
        assertEquals("0000", result.getString("errcode"));
        assertEquals("04512345", result.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        assertEquals(1, result.getJSONArray("failData").size());
        assertEquals(1, count("rim_invoice"));
        assertEquals(2, heard.size());
        assertEquals(1, heard.get(0).getRecognitionInvoice().size());
        assertEquals(1, heard.get(1).getImportFailInvoice().size());
    }

    @Test
    void eachCheckSheetIsReadToItsLastRowAndCheckedOnce() throws Exception {
        for (String invoiceNo : new String[] { "04512346", "04512347" }) {
            JSONObject invoice = Fixtures.specialInvoice();
            invoice.put("invoiceNo", invoiceNo);
            TaxAuthority.issue(invoice);
        }
        // Two check sheets; the second has an empty row between its two data rows.
        byte[] written = ExcelBooks.xlsx("查验", new String[][] { CHECK_HEADER,
                { "3100231130", "04512345", "2026-11-02", "", "1000.00" } },
                "查验2", new String[][] { CHECK_HEADER,
                { "3100231130", "04512346", "2026-11-02", "", "1000.00" }, {},
                { "3100231130", "04512347", "2026-11-02", "", "1000.00" } });
        // The second sheet's row 2 is missing: its rows are 0, 1 and 3.
        ByteArrayOutputStream gapped = new ByteArrayOutputStream();
        // Removing that row leaves a gap in the second sheet, so reading must go on past it to the
        // last row.
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(written))) {
            Sheet sheet = book.getSheetAt(1);
            sheet.removeRow(sheet.getRow(2));
            book.write(gapped);
        }
        JSONObject result = upload("收票管理", gapped.toByteArray());
        assertEquals("0000", result.getString("errcode"));
        List<String> checked = new ArrayList<>();
        heard.forEach(row -> checked.add(row.getRecognitionInvoice().getJSONObject(0).getString("invoiceNo")));
        // Each row is heard exactly once, in sheet order and then row order, and no row is checked
        // twice.
        assertEquals(Arrays.asList("04512345", "04512346", "04512347"), checked);
        assertEquals(3, count("rim_invoice"));
    }

    @Test
    void typedSheetRowsAreSavedPerTypeAndFailuresComeBackConverted() throws Exception {
        String taxi = String.valueOf(InputInvoiceTypeEnum.TAXI_INVOICE.getCode());
        // A typed sheet begins with a row joining its title, entity and type code with #, then a
        // description row, a field-key row and a caption row before the data; the second data row
        // leaves the amount empty.
        JSONObject result = upload("收票管理", ExcelBooks.xlsx("查验", new String[][] { CHECK_HEADER },
                "出租车票", new String[][] { { "出租车票#rim_inv_taxi#" + taxi }, { "说明" },
                        { "invoice_code", "invoice_no", "invoice_date", "total_amount" },
                        { "发票代码", "发票号码", "开票日期", "金额" },
                        { "144001900111", "00012345", "20261102", "35.00" },
                        { "144001900111", "00012346", "20261102", "" } }));
        assertEquals("0000", result.getString("errcode"));
        assertEquals(1, count("rim_invoice", new QFilter("invoice_type", "=", InputInvoiceTypeEnum.TAXI_INVOICE.getCode())));
        JSONArray failed = result.getJSONArray("failData");
        assertEquals(1, failed.size());
        // failData keeps the field keys such as invoice_no, while the data entry at index 1 uses
        // the converted key invoiceNo and a checkFail message about the required field.
        assertEquals("00012346", failed.getJSONObject(0).getString("invoice_no"));
        JSONObject converted = result.getJSONArray("data").getJSONObject(1);
        assertEquals("00012346", converted.getString("invoiceNo"));
        assertTrue(converted.getString("checkFail").contains("必填"));
    }

    @Test
    void assistantExcelIsReadFromTheAttachmentAndChecked() throws Exception {
        // The amount 999.00 differs from the 1000.00 the other tests pass for this invoice; the
        // fpzs path must save nothing and report a check failure as the reason.
        JSONObject result = upload("fpzs", ExcelBooks.xlsx("查验", new String[][] { CHECK_HEADER,
                { "3100231130", "04512345", "2026-11-02", "", "999.00" } }));
        assertEquals("0000", result.getString("errcode"));
        assertEquals(0, count("rim_invoice"));
        assertTrue(result.getJSONArray("failData").getJSONObject(0).getString("reason").contains("查验失败"));
    }
}
