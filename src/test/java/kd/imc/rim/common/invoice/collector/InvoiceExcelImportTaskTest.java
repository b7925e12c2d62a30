/*
 * Runs the admin Excel import of invoices from end to end through ExcelInvoiceUploadService and
 * waits for the background task to finish. sheet lays out a worksheet in the template shape the
 * importer reads. importPool uploads the workbook and polls InvoiceExcelImportTask for its status
 * until it leaves "0" and "1". The tests then read rim_invoice and the relation entities, along
 * with the result files recorded in the user's cache. The rim_config "need_check" flag decides
 * whether rows are checked with the tax authority before they are saved.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.ExcelBooks;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.TaxAuthority;

class InvoiceExcelImportTaskTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        Fixtures.connectChannels();
        // A fresh user id per test keeps cache keys such as "excel_file_id" plus the user id from
        // carrying over between tests.
        RequestContext.get().setUserId(String.valueOf(System.nanoTime()));
        TaxAuthority.issue(Fixtures.specialInvoice());
        // Turns checking on by default; tests that import invoices the tax authority does not know
        // set it back to "0".
        ImcConfigUtil.putCache("rim_config", "need_check", "1");
    }

    private static String[][] sheet(String sheetId, String[] fields, String[]... rows) {
        // Four header rows come before the data, so two data rows give an array of six rows.
        String[][] all = new String[4 + rows.length][];
        // The title row joins a label, the target entity and the sheet id with "#", for example
        // "…#rim_invoice#general".
        all[0] = new String[] { "发票#rim_invoice#" + sheetId };
        all[1] = new String[] { "说明" };
        all[2] = fields;
        // The field-key row appears twice, filling rows 2 and 3 with the same keys.
        all[3] = fields;
        // Copies row references, not cell values; the caller's arrays end up in the returned
        // sheet.
        System.arraycopy(rows, 0, all, 4, rows.length);
        return all;
    }

    /** Runs the admin import of the workbook and waits for its final status. */
    private static String importPool(byte[] workbook) throws Exception {
        // "isAdmin" true selects the admin import path, and "resource" is passed through as the
        // module label.
        JSONObject businessParam = new JSONObject().fluentPut("resource", "收票管理").fluentPut("isAdmin", true);
        JSONObject result = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(ExcelBooks.store("pool.xlsx", workbook),
                "pool.xlsx", null, businessParam);
        // The upload only accepts the file; the rows are imported afterwards in the background.
        assertEquals("0000", result.getString("errcode"));
        String status = InvoiceExcelImportTask.getExcelImportStatus();
        // Polls every 50 ms for at most 200 rounds, about ten seconds. It stops as soon as the
        // status is neither "0" nor "1", and otherwise returns the last status seen, so a hung
        // import fails the "2" assertion instead of blocking.
        for (int i = 0; i < 200 && ("0".equals(status) || "1".equals(status)); i++) {
            Thread.sleep(50);
            status = InvoiceExcelImportTask.getExcelImportStatus();
        }
        return status;
    }

    private static DynamicObject invoice(String invoiceNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "serial_no,invoice_type",
                new QFilter("invoice_no", "=", invoiceNo).toArray());
    }

    @Test
    void poolRowsAreCheckedSavedLinkedAndTheResultWorkbookPublished() throws Exception {
        String status = importPool(ExcelBooks.xlsx("增值税发票", sheet("general",
                new String[] { "invoice_code", "invoice_no", "invoice_date", "invoice_amount", "expense_num",
                        "expense_status", "account_date", "vouch_no" },
                new String[] { "3100231130", "04512345", "2026-11-02", "1000.00", "BX001", "已报销", "202611", "V01" },
                new String[] { "3100231130", "04599999", "2026-11-02", "1000.00", "", "", "", "" })));
        // "2" is the finished status the poll waits for.
        assertEquals("2", status);
        String serialNo = invoice("04512345").getString("serial_no");
        // The expense number from the first row is linked by the invoice's serial number.
        assertEquals("BX001", QueryServiceHelper.queryOne("rim_expense_relation", "expense_num",
                new QFilter("serial_no", "=", serialNo).toArray()).getString("expense_num"));
        // The voucher relation keys on billid, which holds the same serial number.
        assertEquals("V01", QueryServiceHelper.queryOne("rim_vouch_relation", "vouch_no",
                new QFilter("billid", "=", serialNo).toArray()).getString("vouch_no"));
        // With checking on, the number the tax authority never issued is not saved.
        assertEquals(null, invoice("04599999"));
        // The cache holds a JSON array of file ids for this user; the last id points to the result
        // workbook, whose cache entry must carry a url.
        JSONArray ids = JSONArray.parseArray(CacheHelper.get("excel_file_id" + RequestContext.get().getUserId()));
        assertNotNull(JSONObject.parseObject(CacheHelper.get(ids.getString(ids.size() - 1))).getString("url"));
    }

    @Test
    void aGeneralSheetAfterAnElectricSheetDerivesEachRowsTypeFromCodeAndNumber() throws Exception {
        // Checking is off, so the electric invoice is saved from its row as it stands even though
        // the tax authority never issued it.
        ImcConfigUtil.putCache("rim_config", "need_check", "0");
        String[] fields = { "invoice_code", "invoice_no", "invoice_date", "invoice_amount", "total_tax_amount", "total_amount" };
        // The first sheet's id is the electric ordinary type code, which fixes the type for its
        // rows; the second sheet is "general".
        String status = importPool(ExcelBooks.xlsx(
                "数电普票", sheet(String.valueOf(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()), fields,
                        new String[] { "", "26312000000012345678", "2026-11-02", "100.00", "6.00", "106.00" }),
                "增值税发票", sheet("general", fields,
                        new String[] { "3100231130", "04512345", "2026-11-02", "1000.00", "60.00", "1060.00" })));
        assertEquals("2", status);
        // The row from the typed sheet keeps the sheet's type.
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().longValue(),
                invoice("26312000000012345678").getLong("invoice_type"));
        // The general-sheet row gets special paper from its ten-digit code and eight-digit number,
        // not from the typed sheet before it.
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().longValue(), invoice("04512345").getLong("invoice_type"));
    }

    @Test
    void aSpecialInvoiceRowThatIsNotNormalIsRefusedWhenItsDeductionFieldsAreFilled() throws Exception {
        ImcConfigUtil.putCache("rim_config", "need_check", "0");
        // The row has a voided status together with a filled tax_period.
        importPool(ExcelBooks.xlsx("增值税发票", sheet("general",
                new String[] { "invoice_code", "invoice_no", "invoice_date", "invoice_amount", "total_tax_amount",
                        "total_amount", "invoice_status", "tax_period" },
                new String[] { "3100231130", "04512345", "2026-11-02", "1000.00", "60.00", "1060.00", "作废", "202611" })));
        // Such a row is not saved at all, even with checking off.
        assertEquals(null, invoice("04512345"));
    }
}
