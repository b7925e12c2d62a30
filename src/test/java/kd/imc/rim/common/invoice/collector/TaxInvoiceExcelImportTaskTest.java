/*
 * Imports a tax bureau invoice export, a workbook with one sheet of invoice headers and one of
 * line items. Upload goes through ExcelInvoiceUploadService with the "import_tax_excel" item key.
 * The test then polls InvoiceExcelImportTask until the background run finishes. The rows are first
 * staged in rim_import_temp and then turned into rim_invoice records plus a detail record with
 * items. Items on the second sheet are matched to headers by code and number, or by the digital
 * invoice number when those are blank.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.ExcelBooks;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;

class TaxInvoiceExcelImportTaskTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Fixtures.connectChannels();
        // A unique user id per run keeps this test's cache entries apart from those of other
        // tests.
        RequestContext.get().setUserId(String.valueOf(System.nanoTime()));
    }

    @Test
    void taxBureauExportIsStagedThenImportedWithItems() throws Exception {
        // Row one is a paper special invoice identified by code and number, and row two an
        // electric ordinary invoice identified only by its 20-digit number; the second sheet lists
        // one item for each under the same keys.
        byte[] workbook = ExcelBooks.xlsx(
                "发票基础信息", new String[][] {
                        { "序号", "发票代码", "发票号码", "数电发票号码", "销方识别号", "销方名称", "购方识别号", "购买方名称", "开票日期",
                                "金额", "税额", "价税合计", "发票票种", "发票状态" },
                        { "1", "3100231130", "04512345", "", "91330100MA2B0000XY", "杭州软件有限公司", Fixtures.TAX_NO,
                                "上海测试有限公司", "2026-11-02", "1000.00", "60.00", "1060.00", "增值税专用发票", "正常" },
                        { "2", "", "", "26312000000012345678", "91330100MA2B0000XY", "杭州软件有限公司", Fixtures.TAX_NO,
                                "上海测试有限公司", "2026-11-03", "100.00", "6.00", "106.00", "数电票（普通发票）", "正常" } },
                "信息汇总表", new String[][] {
                        { "发票代码", "发票号码", "数电发票号码", "货物或应税劳务名称", "数量", "单价", "金额", "税率", "税额" },
                        { "3100231130", "04512345", "", "*信息技术服务*软件维护", "2", "500", "1000.00", "6%", "60.00" },
                        { "", "", "26312000000012345678", "*餐饮服务*餐费", "1", "100", "100.00", "6%", "6.00" } });
        // The item key, not the file name, picks the tax-export import path.
        JSONObject businessParam = new JSONObject().fluentPut("itemKey", "import_tax_excel");
        JSONObject result = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(ExcelBooks.store("tax.xlsx", workbook),
                "tax.xlsx", null, businessParam);
        assertEquals("0000", result.getString("errcode"));
        String status = InvoiceExcelImportTask.getExcelImportStatus();
        // Same wait as elsewhere: up to 200 polls of 50 ms while the status is "0" or "1".
        for (int i = 0; i < 200 && ("0".equals(status) || "1".equals(status)); i++) {
            Thread.sleep(50);
            status = InvoiceExcelImportTask.getExcelImportStatus();
        }
        assertEquals("2", status);
        // A null filter counts every staging row; none may be left once the import has finished.
        assertEquals(0, QueryServiceHelper.query("rim_import_temp", "id", null).size());
        DynamicObject paper = QueryServiceHelper.queryOne("rim_invoice", "serial_no,invoice_type",
                new QFilter("invoice_no", "=", "04512345").toArray());
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().longValue(), paper.getLong("invoice_type"));
        // The special invoice's items live on a separate detail entity that shares the header's
        // serial_no.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("rim_inv_special", "id,items.goods_name",
                new QFilter("serial_no", "=", paper.getString("serial_no")).toArray());
        assertEquals("*信息技术服务*软件维护", detail.getDynamicObjectCollection("items").get(0).getString("goods_name"));
        // The electric row is saved with its digital number as invoice_no and the type taken from
        // the ticket-type column.
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().longValue(), QueryServiceHelper.queryOne("rim_invoice",
                "invoice_type", new QFilter("invoice_no", "=", "26312000000012345678").toArray()).getLong("invoice_type"));
    }
}
