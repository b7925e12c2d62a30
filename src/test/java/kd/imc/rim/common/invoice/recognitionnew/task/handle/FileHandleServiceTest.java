/*
 * Exercises the queue that FileHandleService drains. Each test inserts rows into
 * rim_invoice_file_aws through insert and runs startDownAwsFileSyn once. It then reads the
 * resulting URLs from rim_invoice_file and rim_attach, and checks what is left in the queue. Files
 * are put in the file store first and queued by their returned path, so every row points at real
 * content except the one aimed at a missing path. setUp resets MemoryStore and the channels and
 * sets the retry limit handle_aws_file_xnum to 2, which a test may raise before queuing.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;

class FileHandleServiceTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Fixtures.connectChannels();
        // Shared limit on how often a failing row is taken; the first test expects a failing row
        // to stop at exactly this many attempts.
        ImcConfigUtil.putCache("rim_config", "handle_aws_file_xnum", "2");
    }

    /**
     * Uploads the bytes under the remote invoice directory and returns the stored path, which is
     * what the queue rows carry as their URL.
     */
    private static String store(String name, byte[] content) {
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("remote") + name, name, new ByteArrayInputStream(content));
    }

    /**
     * Queues one row of the given down type; key names the URL field the handler reads, pdfUrl for
     * most types and ofdUrl for the generate case.
     */
    private static void queue(String downType, String id, String serialNo, String key, String url) {
        JSONObject files = new JSONObject();
        files.put("serialNo", serialNo);
        files.put(key, url);
        FileHandleService.newInstance(downType).insert(id, files);
    }

    /**
     * Reads back the URL columns of the invoice file row for a serial number; the callers call
     * getString on the result directly, so a row must exist.
     */
    private static DynamicObject file(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url,snapshot_url,image_url",
                new QFilter("serial_no", "=", serialNo).toArray());
    }

    @Test
    void eachDownTypeIsHandledAndFailuresAreCountedUntilTheLimit() throws Exception {
        String pdf = store("a.pdf", Fixtures.markedPdf(Fixtures.specialInvoice()));
        queue(FileHandleService.DOWN_TYPE_DOWN, "f1", "S1", "pdfUrl", pdf);
        queue(FileHandleService.DOWN_TYPE_IMG, "f2", "S2", "pdfUrl", pdf);
        queue(FileHandleService.DOWN_TYPE_IMG2, "f3", "S3", "pdfUrl", pdf);
        // No file was stored at this path, so this row fails on each attempt and is the only one
        // expected to stay in the queue.
        queue(FileHandleService.DOWN_TYPE_DOWN, "f4", "S4", "pdfUrl", "rim/remote/missing.pdf");
        queue(FileHandleService.DOWN_TYPE_GEN, "f5", "S5", "ofdUrl", store("e.ofd", Fixtures.ofd("26312000000012345678")));
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        SaveServiceHelper.save(new DynamicObject[] {attach});
        // The attach type targets an existing rim_attach row by id, so that row is saved first to
        // obtain one.
        FileHandleService.newInstance(FileHandleService.DOWN_TYPE_ATT).insert("f6", new JSONObject()
                .fluentPut("attachId", attach.getString("id")).fluentPut("attachUrl", pdf).fluentPut("snapshotUrl", pdf));

        FileHandleService.startDownAwsFileSyn("0");

        assertTrue(file("S1").getString("pdf_url").endsWith(".pdf"));
        assertNotNull(file("S2").getString("snapshot_url"));
        assertNotNull(file("S3").getString("image_url"));
        // The PDF generated from the single OFD file is loaded back from storage and must have one
        // page.
        try (PDDocument generated = PDDocument.load(FileUtils.getAttachmentByte(file("S5").getString("pdf_url")))) {
            assertEquals(1, generated.getNumberOfPages());
        }
        DynamicObject stored = QueryServiceHelper.queryOne("rim_attach", "attach_url,icon_url", new QFilter("id", "=", attach.getLong("id")).toArray());
        // The stored attachment name ends with the MD5 hex of the source path plus .pdf, and the
        // icon URL is set to the same value.
        assertTrue(stored.getString("attach_url").endsWith(MD5.md5Hex(pdf) + ".pdf"));
        assertEquals(stored.getString("attach_url"), stored.getString("icon_url"));
        // Handled rows leave the queue. f4 remains with status 2 and deal_times 2, equal to the
        // limit set in setUp, so one run keeps taking it until the limit is reached.
        DynamicObjectCollection left = QueryServiceHelper.query("rim_invoice_file_aws", "id,status,deal_times", new QFilter[0]);
        assertEquals(1, left.size());
        assertEquals("f4", left.get(0).getString("id"));
        assertEquals("2", left.get(0).getString("status"));
        assertEquals(2, left.get(0).getInt("deal_times"));
    }

    @Test
    void aFailingRowIsTakenAgainUntilTheLimitAndThenMarkedFailed() {
        // Raising the limit to 3 checks that deal_times follows the configured value rather than a
        // fixed count.
        ImcConfigUtil.putCache("rim_config", "handle_aws_file_xnum", "3");
        queue(FileHandleService.DOWN_TYPE_DOWN, "f1", "S1", "pdfUrl", "rim/remote/missing.pdf");
        FileHandleService.startDownAwsFileSyn("0");
        DynamicObject row = QueryServiceHelper.queryOne("rim_invoice_file_aws", "status,deal_times", new QFilter[0]);
        assertEquals("2", row.getString("status"));
        assertEquals(3, row.getInt("deal_times"));
    }

    @Test
    void aRowQueuedBehindTwoHundredImageRowsIsHandled() throws Exception {
        String pdf = store("a.pdf", Fixtures.markedPdf(Fixtures.specialInvoice()));
        // Two hundred image rows are queued ahead of the one down row, which must still be handled
        // within the single run started with argument 1.
        for (int i = 0; i < 200; i++) {
            queue(FileHandleService.DOWN_TYPE_IMG, "i" + i, "I" + i, "pdfUrl", pdf);
        }
        queue(FileHandleService.DOWN_TYPE_DOWN, "f1", "S1", "pdfUrl", pdf);
        FileHandleService.startDownAwsFileSyn("1");
        assertTrue(file("S1").getString("pdf_url").endsWith(".pdf"));
    }
}
