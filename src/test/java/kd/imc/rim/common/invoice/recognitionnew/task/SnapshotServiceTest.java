/*
 * Tests SnapshotService, which renders PDF and OFD files into snapshot images, stores the result
 * under a file hash in the SnapshotService.tabId table and, in a background batch, links snapshots
 * to invoice files and covers. Helpers upload bytes, check that a url decodes as an image, read
 * one row by a field and save a row from field/value pairs. The first test renders inline and
 * checks reuse by hash; the second queues jobs with createSnapshotSync, starts the batch and polls
 * until no job is left with status "0".
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import outside.server.StubServer;

class SnapshotServiceTest {

    private final SnapshotService service = new SnapshotService();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        StubServer.start();
        RequestContext.get().setTenantId("tenant-a");
    }

    private static String store(String name, byte[] content) {
        // Uploads under the "test" invoice directory and returns the url used to read the file
        // back.
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("test") + name, name, new ByteArrayInputStream(content));
    }

    private static boolean isImage(String url) throws IOException {
        // ImageIO.read returns null when no reader can decode the bytes, so false means the file
        // is not an image.
        return ImageIO.read(new ByteArrayInputStream(FileUtils.getAttachmentByte(url))) != null;
    }

    /**
     * Returns the one matching row or null; the polling loop relies on the null.
     */
    private static DynamicObject row(String entity, String fields, String field, Object value) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter(field, "=", value).toArray());
    }

    /**
     * Arguments come as field/value pairs; an odd count throws on the last field.
     */
    private static void save(String entity, String... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void pdfAndOfdAreRenderedInlineAndAStoredSnapshotIsReused() throws Exception {
        byte[] pdf = Fixtures.markedPdf(Fixtures.specialInvoice());
        JSONObject fromPdf = service.createSnapshot(pdf, "h-pdf", store("a.pdf", pdf), "a.pdf", "pdf", false);
        byte[] ofd = Fixtures.ofd("26312000000012345678");
        JSONObject fromOfd = service.createSnapshot(ofd, "h-ofd", store("b.ofd", ofd), "b.ofd", "ofd", false);

        assertTrue(isImage(fromPdf.getString("snapshotUrl")));
        assertTrue(isImage(fromOfd.getString("snapshotUrl")));
        // Besides the image, OFD input yields a converted one-page PDF at pdfUrl.
        try (PDDocument converted = PDDocument.load(FileUtils.getAttachmentByte(fromOfd.getString("pdfUrl")))) {
            assertEquals(1, converted.getNumberOfPages());
        }
        assertEquals("1", row(SnapshotService.tabId, "status", "file_hash", "h-ofd").getString("status"));
        // The same hash with empty bytes and no url returns an equal result, which only a stored
        // snapshot can supply.
        assertEquals(fromPdf, service.createSnapshot(new byte[0], "h-pdf", "", "a.pdf", "pdf", false));
    }

    @Test
    void backgroundBatchLinksInvoiceFilesAndCoversAndGivesUpAfterFiveTries() throws Exception {
        String pdfUrl = store("c.pdf", Fixtures.markedPdf(Fixtures.specialInvoice()));
        save("rim_invoice_file", "tenant_no", "tenant-a", "serial_no", "S1", "file_hash", "h1");
        service.createSnapshotSync("h1", pdfUrl, "c.pdf", "pdf", "", null);
        // Before the batch runs there is nothing to link, so the result is an empty object.
        assertTrue(service.getResultAndUpdateSerial("h1", "S1").isEmpty());
        save("rim_cover", "cover_no", "C1", "cover_url", pdfUrl);
        save("rim_cover", "cover_no", "C2", "cover_url", pdfUrl);
        // A cover job uses the MD5 of the url as its hash and COVER_START_STRING plus the cover
        // number in place of a serial.
        service.createSnapshotSync(MD5.md5Hex(pdfUrl), pdfUrl, "cover.pdf", "pdf", SnapshotService.COVER_START_STRING + "C1", null);
        service.createSnapshotSync("h3", "rim/test/missing.pdf", "m.pdf", "pdf", "S3", null);
        DynamicObject broken = BusinessDataServiceHelper.loadSingle(SnapshotService.tabId, "deal_times", new QFilter("file_hash", "=", "h3").toArray());
        // Starting h3 at 4 makes the one failed batch attempt on its missing file the fifth, after
        // which the job stays at status "2".
        broken.set("deal_times", 4);
        SaveServiceHelper.save(new DynamicObject[] {broken});
        // C1 has no snapshot until the batch has run.
        assertFalse(service.checkAndUpdateCoverSnapshot("C1"));

        service.start("test");
        // Waits at most 100 × 50 ms, five seconds, while any job still has status "0"; after that
        // the assertions run regardless.
        for (int i = 0; i < 100 && row(SnapshotService.tabId, "id", "status", "0") != null; i++) {
            Thread.sleep(50);
        }

        DynamicObject file = row("rim_invoice_file", "pdf_url,snapshot_url,image_url", "serial_no", "S1");
        assertEquals(pdfUrl, file.getString("pdf_url"));
        assertTrue(isImage(file.getString("snapshot_url")));
        // The invoice file's image_url is set to the same snapshot url.
        assertEquals(file.getString("snapshot_url"), file.getString("image_url"));
        assertNotNull(row("rim_cover", "snapshot_url", "cover_no", "C1").getString("snapshot_url"));
        DynamicObject failed = row(SnapshotService.tabId, "status,deal_times", "file_hash", "h3");
        assertEquals("2", failed.getString("status"));
        assertEquals(5, failed.getInt("deal_times"));
        // C2 shares C1's url and had no job of its own, yet after the batch the check returns true
        // and fills its snapshot_url.
        assertTrue(service.checkAndUpdateCoverSnapshot("C2"));
        assertNotNull(row("rim_cover", "snapshot_url", "cover_no", "C2").getString("snapshot_url"));
        JSONObject result = service.getResultAndUpdateSerial("h1", "S1");
        assertEquals(pdfUrl, result.getString("pdfUrl"));
        assertEquals(file.getString("snapshot_url"), result.getString("snapshotUrl"));
    }
}
