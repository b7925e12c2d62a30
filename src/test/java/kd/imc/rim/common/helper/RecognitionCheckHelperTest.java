/*
 * Drives RecognitionCheckHelper through the recognition and checking of uploaded invoice files,
 * using two recording stubs. TaxAuthority holds the issued invoices that checks compare against,
 * and RecognitionRoutes holds the recognition answers learned for page contents. A file is
 * uploaded, wrapped in a FormFileEntity, passed to recognitionInvoiceFile with the ext map from
 * getRecognitionCheckExtMap, and the results go to checkInvoiceByRecognitionInfo. setUp clears
 * both stubs and the store and issues the fixture special invoice, so it can be found by a check.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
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
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.file.utils.FileConvertUtils;
import outside.server.RecognitionRoutes;
import outside.server.TaxAuthority;

class RecognitionCheckHelperTest {

    private final RecognitionCheckHelper helper = new RecognitionCheckHelper();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        RecognitionRoutes.clear();
        Fixtures.connectChannels();
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    /**
     * Uploads the file, builds the ext map from a businessParam that holds only recogType (which
     * may be null), and runs recognition. The entity receives the raw bytes as well as the URL.
     */
    private List<JSONObject> recognise(String fileName, byte[] content, String recogType) throws Exception {
        String url = store(fileName, content);
        JSONObject businessParam = new JSONObject();
        businessParam.put("recogType", recogType);
        Map<String, Object> extMap = helper.getRecognitionCheckExtMap(businessParam);
        FormFileEntity entity = helper.getFormFileEntity(url, fileName, content, recogType);
        return helper.recognitionInvoiceFile(entity, extMap);
    }

    @Test
    void imageAndTwoPagePdfAreRecognisedAndChecked() throws Exception {
        // An image of the issued invoice yields one result. Checking it gives checkStatus 1 and
        // the seller name taken from the issued record.
        List<JSONObject> image = recognise("scan.jpg", Fixtures.markedImage(Fixtures.specialInvoice()), null);
        assertEquals(1, image.size());
        List<JSONObject> checked = helper.checkInvoiceByRecognitionInfo(image, extMap(), null);
        assertEquals("1", checked.get(0).getString("checkStatus"));
        assertEquals("杭州软件有限公司", checked.get(0).getString("salerName"));

        JSONObject unknown = Fixtures.specialInvoice();
        // This number was never issued, so the second page has nothing to match.
        unknown.put("invoiceNo", "04599999");
        // Pages keep their order, and the second carries pageNo 2. The issued page checks as 1,
        // and the unknown one as 2 with errcode 0009.
        List<JSONObject> pages = recognise("two.pdf", Fixtures.markedPdf(Fixtures.specialInvoice(), unknown), null);
        assertEquals(2, pages.size());
        assertEquals(2, pages.get(1).getIntValue("pageNo"));
        checked = helper.checkInvoiceByRecognitionInfo(pages, extMap(), null);
        assertEquals("1", checked.get(0).getString("checkStatus"));
        assertEquals("2", checked.get(1).getString("checkStatus"));
        assertEquals("0009", checked.get(1).getString("errcode"));
    }

    /** An OFD is read as it is; a difference from the check goes to the AI with the PDF of the OFD. */
    @Test
    void ofdIsReadWithoutRecognitionAndItsPdfReachesTheAiComparison() throws Exception {
        JSONObject issued = Fixtures.specialInvoice();
        issued.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        // This invoice has an empty code and a 20-digit number, and it is issued so the check can
        // find it.
        issued.put("invoiceCode", "");
        issued.put("invoiceNo", "26312000000012345678");
        TaxAuthority.issue(issued);
        // The OFD names a seller other than the issued one, which makes the check differ on the
        // seller name.
        byte[] ofd = ofd("26312000000012345678", "其他销售有限公司");
        String url = store("e.ofd", ofd);
        Map<String, Object> extMap = extMap();
        // No recogType is passed, yet the type comes from the OFD's own data. No
        // rim_recognition_result row is written, so no recognition service was called.
        List<JSONObject> found = helper.recognitionInvoiceFile(helper.getFormFileEntity(url, "e.ofd", ofd), extMap);
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), found.get(0).getLong("invoiceType"));
        assertEquals(0, QueryServiceHelper.query("rim_recognition_result", "id", new QFilter[0]).size());

        // the page's PDF is not made yet: the snapshot record of the file is converted on the spot
        String fileHash = FileConvertUtils.getSHA256(ofd);
        extMap.put("fileHash", fileHash);
        DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject("rim_invoice_snapshot");
        snapshot.set("file_hash", fileHash);
        snapshot.set("file_url", url);
        snapshot.set("file_type", "ofd");
        snapshot.set("status", "0");
        snapshot.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {snapshot});
        Map<Integer, Object> futures = new HashMap<>();
        // The futures are keyed by page number, and page 1 gets an already completed, empty
        // result.
        futures.put(1, CompletableFuture.completedFuture(new JSONObject()));
        JSONObject checked = helper.checkInvoiceByRecognitionInfo(found, extMap, futures).get(0);
        // The check still reports 1. compareResult names the seller-name field, and one row with
        // service_type ai is written.
        assertEquals("1", checked.getString("checkStatus"));
        assertEquals("销售方名称", checked.getString("compareResult"));
        assertEquals(1, QueryServiceHelper.query("rim_recognition_result", "id",
                new QFilter("service_type", "=", "ai").toArray()).size());
    }

    @Test
    void overseasPagesOfOneInvoiceAreMerged() throws Exception {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "USD");
        currency.set("name", "美元");
        // A USD currency row lets the merged result show the currency name 美元 instead of the code.
        SaveServiceHelper.save(new DynamicObject[] {currency});
        byte[] pdf = Fixtures.markedPdf(new JSONObject().fluentPut("page", 1), new JSONObject().fluentPut("page", 2));
        String url = store("abroad.pdf", pdf);
        // With recogType 2, the two-page PDF is split into one sub-file per page.
        FormFileEntity entity = helper.getFormFileEntity(url, "abroad.pdf", pdf, "2");
        assertEquals(2, entity.getSubFileList().size());
        // Teaches the stub one answer per page's bytes. Only page 0 has an invoice number, and
        // each page has one item line.
        for (int i = 0; i < 2; i++) {
            JSONObject page = new JSONObject();
            page.put("invoiceNo", i == 0 ? "INV-7" : "");
            page.put("currencyName", "USD");
            page.put("items", new JSONArray().fluentAdd(new JSONObject().fluentPut("goodsName", "line " + i)));
            RecognitionRoutes.learn(FileUtils.getAttachmentByte(entity.getSubFileList().get(i).getFileUrl()), page);
        }
        JSONObject businessParam = new JSONObject();
        businessParam.put("recogType", "2");
        List<JSONObject> found = helper.recognitionInvoiceFile(entity, helper.getRecognitionCheckExtMap(businessParam));
        // The two pages come back as one invoice, INV-7, with both item lines and the looked-up
        // currency name.
        assertEquals(1, found.size());
        assertEquals("INV-7", found.get(0).getString("invoiceNo"));
        assertEquals(2, found.get(0).getJSONArray("items").size());
        assertEquals("美元", found.get(0).getString("currencyName"));
    }

    /**
     * The ext map built from an empty businessParam, used when no recogType is needed.
     */
    private Map<String, Object> extMap() {
        return helper.getRecognitionCheckExtMap(new JSONObject());
    }

    /**
     * Uploads under the test invoice directory and returns the stored URL, which recognition then
     * reads the file from.
     */
    private static String store(String fileName, byte[] content) {
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("test") + fileName, fileName, new ByteArrayInputStream(content));
    }

    /** An OFD (a zip) whose custom data name the invoice: a fully digital special invoice with this number and seller. */
    private static byte[] ofd(String invoiceNo, String salerName) throws Exception {
        JSONObject issued = Fixtures.specialInvoice();
        String xml = "<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:DocBody><ofd:DocInfo><ofd:CustomDatas>"
                + data("发票类型", "电子发票（增值税专用发票）") + data("InvoiceNo", invoiceNo) + data("IssueDate", "2026年11月02日")
                + data("TaxExclusiveTotalAmount", "1000.00") + data("TaxTotalAmount", "60.00")
                + data("TaxInclusiveTotalAmount", "1060.00") + data("BuyerName", issued.getString("buyerName"))
                + data("BuyerTaxID", Fixtures.TAX_NO) + data("SellerName", salerName)
                + data("SellerTaxID", issued.getString("salerTaxNo"))
                + "</ofd:CustomDatas></ofd:DocInfo></ofd:DocBody></ofd:OFD>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip in try-with-resources writes its central directory before the bytes are
        // taken from out.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * Builds one CustomData element; the value is inserted unescaped, so it must not contain
     * markup.
     */
    private static String data(String name, String value) {
        return "<ofd:CustomData Name=\"" + name + "\">" + value + "</ofd:CustomData>";
    }
}
