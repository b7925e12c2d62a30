/*
 * Tests the plugin-side service: invoices pushed with their files or fetched from the cloud by
 * serial number, cloud and page-uploaded attachments, the ids of a bill's invoices, and the checks
 * run over them. Each test starts from a cleared store and route recorder. The cloud side is
 * played by FpzsRoutes, which serves files at URLs and holds pushed invoices keyed by serial
 * number.
 */
package kd.imc.rim.common.multitenant.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.FpzsRoutes;

class FpzsPluginLocalServiceTest {

    private final FpzsPluginLocalService service = new FpzsPluginLocalService();
    /**
     * Every push call in this class uses this business parameter, which carries only the
     * organisation id.
     */
    private final JSONObject business = new JSONObject().fluentPut("org_id", Fixtures.ORG);

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        FpzsRoutes.clear();
        Fixtures.connectChannels();
    }

    /**
     * Resolves an invoice id to its serial number, then reads that serial's file row.
     */
    private static DynamicObject file(Long invoiceId) {
        String serial = QueryServiceHelper.queryOne("rim_invoice", "serial_no", new QFilter("id", "=", invoiceId).toArray())
                .getString("serial_no");
        return QueryServiceHelper.queryOne("rim_invoice_file", "ofd_url,snapshot_url,pdf_url", new QFilter("serial_no", "=", serial).toArray());
    }

    @Test
    void pushedInvoicesAreSavedWithTheirFilesOrFetchedBySerialNumber() throws Exception {
        // serve returns a URL from which the service downloads the OFD bytes.
        String ofdUrl = FpzsRoutes.serve("push.ofd", Fixtures.ofd("04512301"));
        JSONObject pushed = Fixtures.specialInvoice().fluentPut("invoiceNo", "04512301").fluentPut("invoiceType", "4")
                .fluentPut("invoiceFiles", new JSONArray().fluentAdd(new JSONObject().fluentPut("resource", "1")
                        .fluentPut("fileExtends", "ofd").fluentPut("url", ofdUrl).fluentPut("fileName", "push.ofd")
                        .fluentPut("updateTime", "2026-11-02 10:00:00")));
        // The first argument carries full invoices and the second is null; one id comes back for
        // each saved invoice.
        List<Long> ids = service.dealWxPushInvoiceData(new JSONArray().fluentAdd(pushed), null, business);
        DynamicObject file = file(ids.get(0));
        assertEquals(ofdUrl, file.getString("ofd_url"));
        // The pushed entry lists only an OFD, yet the saved file row must also get a .jpg
        // snapshot.
        assertTrue(file.getString("snapshot_url").endsWith(".jpg"), file.getString("snapshot_url"));

        // These invoices are only held by the cloud stub under their keys; the call below passes
        // just the keys and must fetch and save both.
        FpzsRoutes.push("CLOUD-1", Fixtures.specialInvoice().fluentPut("invoiceNo", "04512302"));
        FpzsRoutes.push("CLOUD-2", Fixtures.specialInvoice().fluentPut("invoiceNo", "04512303"));
        assertEquals(2, service.dealWxPushInvoiceData(null, new JSONArray().fluentAdd("CLOUD-1").fluentAdd("CLOUD-2"), business).size());
        // An empty array gives an empty id list, not an error.
        assertTrue(service.dealWxPushInvoiceData(new JSONArray(), null, business).isEmpty());

        JSONObject noNumber = Fixtures.specialInvoice().fluentPut("invoiceNo", "");
        // The second invoice has an empty number, so the whole call throws, and the message starts
        // with the position of the invoice that failed.
        KDException refused = assertThrows(KDException.class,
                () -> service.dealWxPushInvoiceData(new JSONArray().fluentAdd(pushed).fluentAdd(noNumber), null, business));
        assertTrue(refused.getMessage().startsWith("第2个发票处理失败"), refused.getMessage());
    }

    @Test
    void attachmentsOfTheCloudAndOfTheUploadPage() throws Exception {
        byte[] jpg = "not really a jpg".getBytes();
        String url = FpzsRoutes.serve("receipt.jpg", jpg);
        JSONObject cloudAttach = new JSONObject().fluentPut("serialNo", "ATT-1").fluentPut("attachmentName", "receipt")
                .fluentPut("attachmentType", "2").fluentPut("localUrl", url).fluentPut("snapshotUrl", url);
        // Saving the same cloud attachment (serial ATT-1) again must return the same ids rather
        // than create new rows.
        List<Long> saved = service.saveAwsAttach(new JSONArray().fluentAdd(cloudAttach), 7L);
        assertEquals(saved, service.saveAwsAttach(new JSONArray().fluentAdd(cloudAttach), 7L));
        DynamicObject attach = QueryServiceHelper.queryOne("rim_attach", "original_name,attach_hash_value",
                new QFilter("id", "=", saved.get(0)).toArray());
        assertEquals("receipt.jpg", attach.getString("original_name"));
        // The stored hash is the SHA-256 of the served bytes, which shows the file was actually
        // downloaded from the URL.
        assertEquals(FileUtils.getSHA256(new ByteArrayInputStream(jpg)), attach.getString("attach_hash_value"));

        // A value put in the config cache must come back through getFpzsConfig under its form key,
        // next to an aws_config section.
        ImcConfigUtil.putCache("rim_fpzs", "attach_all_type", "0");
        JSONObject config = service.getFpzsConfig(Fixtures.ORG);
        assertEquals("0", config.getJSONObject("rim_fpzs").getString("attach_all_type"));
        assertNotNull(config.get("aws_config"));

        String serial = Fixtures.saveInvoice("04512301");
        // The temporary file is kept for 60 and reached through a URL built on that cache key; the
        // service must read it back from there.
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("说明.pdf",
                new ByteArrayInputStream(Fixtures.specialInvoice().toJSONString().getBytes()), 60);
        JSONObject upload = new JSONObject().fluentPut("url", "http://host/" + temp).fluentPut("name", "说明.pdf");
        // Passing the serial as the third argument attaches the upload to that invoice, with
        // attach_type "1".
        JSONObject uploaded = service.afterCloseAttachUpload(new JSONArray().fluentAdd(upload), null, serial).getJSONObject(0);
        assertEquals(serial, uploaded.getString("serial_no"));
        assertEquals("1", uploaded.getString("attach_type"));
        assertEquals(1, service.loadAttachById(uploaded.getLong("id")).getIntValue("attach_sum"));
        // The attachments are grouped by serial number, and this serial has exactly one.
        assertEquals(1, service.queryAttachBySerialNosCondition(Collections.singletonList(serial)).get(serial).size());
        // An executable name and a name with only an extension are both refused with KDException.
        for (String name : new String[] {"tool.exe", ".pdf"}) {
            assertThrows(KDException.class, () -> service.afterCloseAttachUpload(
                    new JSONArray().fluentAdd(new JSONObject().fluentPut("url", "x").fluentPut("name", name)), null, null));
        }
    }

    @Test
    void billInvoicesAndAttachmentsAndTheirVerification() {
        String first = Fixtures.saveInvoice("04512301");
        String second = Fixtures.saveInvoice("04512302");
        // Bill 1001 is linked to the first invoice only.
        new FpzsLocalService().save(Fixtures.billRequest("1001", null, first));
        JSONObject bill = new JSONObject().fluentPut("billId", "1001").fluentPut("entityId", Fixtures.BILL_TYPE).fluentPut("resource", "er");
        List<Long> firstId = service.getMainIdBySerialNo(Collections.singletonList(first));
        assertEquals(firstId, service.getBillInvoiceIdAndAttachId(bill).get("invoiceIds"));
        // After invoices are cached as pushed for the same bill, entity and resource, the lookup
        // must return the cached second invoice instead of the linked first one.
        FpzsMainService.cacheFpzsPushInvoices("1001", Fixtures.BILL_TYPE, "er", Collections.singletonList(second));
        assertEquals(service.getMainIdBySerialNo(Collections.singletonList(second)), service.getBillInvoiceIdAndAttachId(bill).get("invoiceIds"));
        // A null list of serials gives an empty result.
        assertTrue(service.getMainIdBySerialNo(null).isEmpty());

        // Each verified entry is expected to carry the serialNo of the invoice it checked.
        JSONArray verified = service.verifyByMainIds(new JSONObject().fluentPut("expenseDate", "2026-11-03"), firstId, null);
        assertEquals(first, verified.getJSONObject(0).getString("serialNo"));
        JSONArray list = new JSONArray();
        // The three entries share a code and a seller, with the numbers used as serials; only the
        // numbers 04512301 and 04512302 are expected among sequenceSerialNos, and 04512309 is not.
        for (String no : new String[] {"04512301", "04512302", "04512309"}) {
            list.add(new JSONObject().fluentPut("serialNo", no).fluentPut("invoiceCode", "3100231130").fluentPut("invoiceNo", no)
                    .fluentPut("salerTaxNo", "91330100MA2B0000XY"));
        }
        JSONObject marked = service.verifySequenceNoCondition(new JSONObject(), new JSONObject().fluentPut("invoice", list));
        assertEquals(java.util.Arrays.asList("04512301", "04512302"), marked.get("sequenceSerialNos"));
    }
}
