/*
 * Tests recognising and checking invoices from stored files: a scanned image, a zip of XML
 * invoices, an accounting-voucher zip of XBRL plus PDF, and a PDF with sale-list pages. Files are
 * uploaded to the invoice directory first, and the services read them back by URL. The fixture
 * invoice, number 04512345, is issued by the tax-authority stub before each test, so only that
 * number passes the check.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.FileUploadUtils;
import outside.server.RecognitionRoutes;
import outside.server.TaxAuthority;

class RecognitionCheckServiceTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        RecognitionRoutes.clear();
        Fixtures.connectChannels();
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    /**
     * Uploads the bytes under the "test" invoice directory and returns the URL the services read
     * from.
     */
    private static String store(String name, byte[] content) {
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("test") + name, name, new ByteArrayInputStream(content));
    }

    /**
     * Reads the saved fixture invoice by its number; null if it was not saved.
     */
    private static DynamicObject savedInvoice() {
        return QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,org",
                new QFilter("invoice_no", "=", "04512345").toArray());
    }

    @Test
    void imageIsRecognisedCheckedSavedAndReported() throws Exception {
        // The same invoice with a number the tax-authority stub never issued, so its check fails.
        JSONObject wrong = Fixtures.specialInvoice();
        wrong.put("invoiceNo", "04599999");
        AtomicInteger heard = new AtomicInteger();
        // The listener adds up the recognised invoices it hears; the assertion expects 1 for this
        // single image.
        JSONObject result = RecognitionCheckService.getInstance().recognitionCheckInvoice(
                store("scan.jpg", Fixtures.markedImage(Fixtures.specialInvoice())), "scan.jpg",
                r -> heard.addAndGet(r.getRecognitionInvoice().size()), new JSONObject());
        assertEquals("0000", result.getString("errcode"));
        assertEquals(1, result.getJSONArray("data").size());
        // The reported mainId must be the primary key of the invoice row that was saved.
        assertEquals(savedInvoice().getPkValue(), result.getJSONArray("data").getJSONObject(0).getLong("mainId"));
        assertEquals(1, heard.get());

        // A null listener is accepted; the failed check gives no data and a failData entry with
        // errcode "0009".
        result = RecognitionCheckService.getInstance().recognitionCheckInvoice(
                store("bad.jpg", Fixtures.markedImage(wrong)), "bad.jpg", null, new JSONObject());
        assertEquals(0, result.getJSONArray("data").size());
        assertEquals("0009", result.getJSONArray("failData").getJSONObject(0).getString("errcode"));
    }

    @Test
    void zipOfXmlInvoicesAndAnAccountingVoucherAreCheckedAndSaved() throws Exception {
        // The invoice number is in the EIid tag, with the code, label, time and amounts as the XML
        // path reads them.
        String xml = "<EInvoice><Header><EIid>04512345</EIid><InvoiceCode>3100231130</InvoiceCode>"
                + "<LabelName>增值税专用发票</LabelName></Header><EInvoiceData><BasicInformation>"
                + "<RequestTime>2026-11-02 10:00:00</RequestTime><TotalAmWithoutTax>1000.00</TotalAmWithoutTax>"
                + "<TotalTaxAm>60.00</TotalTaxAm><TotalTax-includedAmount>1060.00</TotalTax-includedAmount>"
                + "</BasicInformation></EInvoiceData></EInvoice>";
        String zipUrl = store("e.zip", zip("a.xml", xml.getBytes(StandardCharsets.UTF_8)));
        JSONObject result = EInvoiceZipXmlDealService.analysisAndCheckSave(zipUrl, "e.zip", Fixtures.ORG, new JSONObject(), null);
        assertEquals(1, result.getJSONArray("data").size());
        assertNotNull(savedInvoice());
        // The same zip, which holds only an XML file, is expected to give errcode "0001" from the
        // voucher service.
        assertEquals("0001", new ElectAccVoucherService().dealVoucher(zipUrl, "e.zip", Fixtures.ORG, new JSONObject(), null)
                .getString("errcode"));

        // Clearing the store removes the invoice saved from the XML zip, so the voucher path below
        // must save it again.
        MemoryStore.clear();
        Fixtures.connectChannels();
        // The voucher's XBRL carries the number in an InvoiceNumber tag instead of EIid.
        String xbrl = xml.replace("EIid", "InvoiceNumber");
        // The PDF in the voucher zip must be stored as the invoice's pdf_url.
        String voucherUrl = store("v.zip", zip("voucher.xbrl", xbrl.getBytes(StandardCharsets.UTF_8), "inv.pdf",
                Fixtures.markedPdf(Fixtures.specialInvoice())));
        result = new ElectAccVoucherService().dealVoucher(voucherUrl, "v.zip", Fixtures.ORG, new JSONObject(), null);
        assertEquals("0000", result.getString("errcode"));
        DynamicObject file = QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url",
                new QFilter("serial_no", "=", savedInvoice().getString("serial_no")).toArray());
        assertNotNull(file.getString("pdf_url"));
    }

    /** A sale-list invoice and both of its list pages in one PDF: the pages are bound and the list is complete. */
    @Test
    void saleListPagesInTheSameFileCompleteTheInvoice() throws Exception {
        // The attachment type with the list category id is saved first, since the list pages are
        // filed under that category.
        DynamicObject attachType = BusinessDataServiceHelper.newDynamicObject("bdm_attach_type");
        attachType.set("id", AttachConstant.ATTACH_LIST_CATEGORY_ID);
        SaveServiceHelper.save(new DynamicObject[] {attachType});
        JSONObject invoice = Fixtures.specialInvoice();
        invoice.put("items", new JSONArray().fluentAdd(new JSONObject().fluentPut("goodsName", "详见销货清单")));
        JSONObject[] pages = new JSONObject[2];
        for (int no = 1; no <= 2; no++) {
            // Both pages carry the invoice's code and number and a page marker for one of two
            // pages, which is how they are matched to the invoice.
            pages[no - 1] = new JSONObject().fluentPut("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode())
                    .fluentPut("invoiceCode", "3100231130").fluentPut("invoiceNo", "04512345")
                    .fluentPut("title", "销售货物或者提供应税劳务清单").fluentPut("pageNum", "共2页第" + no + "页");
        }
        JSONObject result = RecognitionCheckService.getInstance().recognitionCheckInvoice(
                store("list.pdf", Fixtures.markedPdf(invoice, pages[0], pages[1])), "list.pdf", null, new JSONObject());
        // Each page becomes one attachment with one relation, and salelist_complete on the invoice
        // is expected to read "0".
        assertEquals(2, result.getJSONArray("attach").size());
        assertEquals(2, QueryServiceHelper.query("rim_attach_relation", "id", new QFilter[0]).size());
        assertEquals("0", QueryServiceHelper.queryOne("rim_invoice", "salelist_complete",
                new QFilter("invoice_no", "=", "04512345").toArray()).getString("salelist_complete"));
    }

    /**
     * Takes arguments in name and content pairs, name as String and content as byte[]; an odd
     * count fails at index i + 1, and another type fails the cast.
     */
    private static byte[] zip(Object... nameAndContent) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                zip.write((byte[]) nameAndContent[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
