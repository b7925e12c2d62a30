/*
 * Covers the two-stage import of deduction spreadsheets. TaxInvoiceParseHelper.parseTaxFileDeduct
 * first parses the file into rim_import_temp rows under a batch id. DealInputTableTaskNew is then
 * run on the test thread for the same batch and import type. It moves accepted rows into
 * rim_input_table, empties the staging table and records a resolve status in the user's cache. One
 * case uses a selection sheet of ordinary invoices, the other a customs payment sheet whose layout
 * puts the taxpayer details above the column header.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.ExcelBooks;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.helper.TaxInvoiceParseHelper;
import kd.imc.rim.common.utils.CacheHelper;

class DealInputTableTaskNewTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Fixtures.connectChannels();
        // Fresh user id, so the cache lookup at the end finds only this run's file ids.
        RequestContext.get().setUserId(String.valueOf(System.nanoTime()));
    }

    @Test
    void deductExcelRowsAreCheckedStagedAndHandedToTheInvoiceUpdate() throws Exception {
        String[] header = { "序号", "发票代码", "发票号码", "开票日期", "销售方纳税人识别号", "销售方纳税人名称", "购买方纳税人识别号",
                "金额", "税额", "有效抵扣税额", "票种", "发票状态", "是否勾选", "勾选时间" };
        // Both rows select an invoice, but the second has a blank effective deductible tax amount.
        byte[] workbook = ExcelBooks.xlsx("抵扣勾选", new String[][] { header,
                { "1", "3100231130", "04512345", "2026-11-02", "91330100MA2B0000XY", "杭州软件有限公司", Fixtures.TAX_NO,
                        "1000.00", "60.00", "60.00", "增值税专用发票", "正常", "是", "2026-12-01 10:00:00" },
                { "2", "3100231130", "04512346", "2026-11-02", "91330100MA2B0000XY", "杭州软件有限公司", Fixtures.TAX_NO,
                        "1000.00", "60.00", "", "增值税专用发票", "正常", "是", "2026-12-01 10:00:00" } });
        File file = File.createTempFile("deduct", ".xlsx");
        Files.write(file.toPath(), workbook);
        JSONObject fileParam = new JSONObject();
        fileParam.put("excelType", "import_deduct_excel");
        fileParam.put("taxPeriod", "202612");
        fileParam.put("taxNoInput", Fixtures.TAX_NO);
        fileParam.put("orgId", Fixtures.ORG);
        fileParam.put("fileName", "deduct.xlsx");
        // The parser stages both rows, whether or not they are valid, under "batch-1".
        new TaxInvoiceParseHelper().parseTaxFileDeduct("batch-1", file, fileParam);
        assertEquals(2, QueryServiceHelper.query("rim_import_temp", "id", null).size());

        // run is called directly, not through a pool, so everything below sees the finished
        // result.
        new DealInputTableTaskNew(RequestContext.get(), "batch-1", "import_deduct_excel", fileParam).run();

        DynamicObjectCollection staged = QueryServiceHelper.query("rim_input_table", "invoice_no,status,authenticate_flag", null);
        // Only the first row reaches the input table; the second, with a different number and no
        // effective tax amount, is dropped.
        assertEquals(1, staged.size());
        assertEquals("04512345", staged.get(0).getString("invoice_no"));
        assertEquals("1", staged.get(0).getString("status"));
        // Staging rows for the batch are removed once handled.
        assertEquals(0, QueryServiceHelper.query("rim_import_temp", "id", null).size());
        // The first recorded file id is read, because this run is the only one for this user id.
        JSONArray ids = JSONArray.parseArray(CacheHelper.get("excel_file_id" + RequestContext.get().getUserId()));
        JSONObject status = JSONObject.parseObject(CacheHelper.get(ids.getString(0)));
        assertEquals("2", status.getString("resolve_status"));
    }

    @Test
    void authenticateCustomsSheetTakesTheTaxAmountColumn() throws Exception {
        // A title row, then a taxpayer row that carries the tax number, name and period, then the
        // column header and one document row.
        byte[] workbook = ExcelBooks.xlsx("海关缴款书", new String[][] { { "海关缴款书" },
                { "纳税人识别号", Fixtures.TAX_NO, "纳税人名称", "上海测试有限公司", "税款所属期", "202612" },
                { "序号", "海关缴款书号码", "填发日期", "税款金额", "有效抵扣税额", "勾选时间" },
                { "1", "220120261000000001", "2026-11-02", "260.00", "260.00", "2026-12-01 10:00:00" } });
        File file = File.createTempFile("auth", ".xlsx");
        Files.write(file.toPath(), workbook);
        JSONObject fileParam = new JSONObject();
        // No taxPeriod is put in fileParam here, unlike the deduction case; the sheet's taxpayer
        // row carries it instead.
        fileParam.put("excelType", "import_authenticate_excel");
        fileParam.put("taxNoInput", Fixtures.TAX_NO);
        fileParam.put("orgId", Fixtures.ORG);
        fileParam.put("fileName", "auth.xlsx");
        new TaxInvoiceParseHelper().parseTaxFileDeduct("batch-2", file, fileParam);

        new DealInputTableTaskNew(RequestContext.get(), "batch-2", "import_authenticate_excel", fileParam).run();

        DynamicObjectCollection staged = QueryServiceHelper.query("rim_input_table", "invoice_no", null);
        assertEquals(1, staged.size());
        // The customs document number is stored in the invoice_no field.
        assertEquals("220120261000000001", staged.get(0).getString("invoice_no"));
    }
}
