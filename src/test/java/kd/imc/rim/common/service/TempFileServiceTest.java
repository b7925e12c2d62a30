/*
 * Tests TempFileService against the in-memory store and the attachment file service. Purging
 * should remove only the rows whose delete time has passed, together with their stored files. The
 * download URL should be built from the configured base URL when one is set, and from the
 * request's client context path otherwise. setUp clears the shared store before each test, so rows
 * from other tests cannot be purged or found here.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.MemoryStore;
import kd.imc.rim.common.utils.ImcConfigUtil;

class TempFileServiceTest {

    private final TempFileService service = new TempFileService();
    private final FileService files = FileServiceFactory.getAttachmentFileService();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    /**
     * The file is uploaded before its row is inserted, so the purge has a real file to delete or
     * keep. The return value is the new row's id, and deleteAt becomes its delete time.
     */
    private long stored(String path, long deleteAt) {
        files.upload(new FileItem("a.csv", path, new ByteArrayInputStream("a;b".getBytes(StandardCharsets.UTF_8))));
        return service.insert(path, "csv", new Date(deleteAt), "a.csv");
    }

    @Test
    void purgeRemovesOnlyExpiredFilesAndTheirRows() {
        long now = System.currentTimeMillis();
        // One file expires a minute before now (60_000 ms) and the other an hour after (3_600_000
        // ms). The wide margin keeps the second file unexpired even on a slow run.
        long expired = stored("rim/temp/expired.csv", now - 60_000);
        long kept = stored("rim/temp/kept.csv", now + 3_600_000);
        service.delete();
        assertFalse(files.exists("rim/temp/expired.csv"));
        // Purging removes the row as well as the file, so looking it up by id gives null.
        assertNull(service.getFilePathById(expired));
        assertTrue(files.exists("rim/temp/kept.csv"));
        assertEquals("rim/temp/kept.csv", service.getFilePathById(kept).getString("path"));
    }

    @Test
    void downloadUrlComesFromTheSettingsOrTheRequestContext() {
        // No baseUrl is set yet, so the URL must start from the client context path. The file id
        // and openApiSign follow as query parameters.
        RequestContext.get().setClientFullContextPath("http://erp.example/ierp");
        ImcConfigUtil.putCache("rim_bill_match", "openApiSign", "sig");
        assertEquals("http://erp.example/ierp/kapi/v2/rim/billmatch/getfileinfo?fileId=7&openApiSign=sig",
                service.getDownLoadUrl(7L));
        // Once baseUrl is set it replaces the context path. It ends in a slash, yet the expected
        // URL has a single slash before kapi, so the two parts are joined without doubling it.
        ImcConfigUtil.putCache("rim_bill_match", "baseUrl", "http://files.example/");
        assertEquals("http://files.example/kapi/v2/rim/billmatch/getfileinfo?fileId=7&openApiSign=sig",
                service.getDownLoadUrl(7L));
    }
}
