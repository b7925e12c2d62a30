/*
 * Checks ZipService from end to end. Written files are zipped and uploaded to both the temp file
 * cache and the attachment service, closing the service removes the zip from its working
 * directory, and the temp entry expires after the lifetime given.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

class ZipServiceTest {

    /**
     * Lists each entry as name=content, read as UTF-8, and sorts the list, so the comparison does
     * not depend on entry order.
     */
    private static List<String> entries(InputStream zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        names.sort(null);
        return names;
    }

    @Test
    void zipsTheWrittenFilesIntoTheTempCacheAndTheAttachmentsThenCleansUp() throws Exception {
        String dir;
        String url;
        String path;
        try (ZipService zip = new ZipService()) {
            zip.writeFile("发票/1.pdf", new ByteArrayInputStream("one".getBytes(StandardCharsets.UTF_8)));
            zip.writeFile("2.ofd", new ByteArrayInputStream("two".getBytes(StandardCharsets.UTF_8)));
            // The directory path is taken while the service is still open, so the cleanup can be
            // checked after close.
            dir = zip.getDirPath();
            url = zip.uploadTempFile("invoices.zip", 1);
            path = zip.uploadAttachment("invoices.zip");
        }
        // The entry written as 发票/1.pdf comes back as 发票1.pdf, so the separator is dropped from
        // entry names.
        List<String> expected = List.of("2.ofd=two", "发票1.pdf=one");
        assertEquals(expected, entries(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)));
        assertEquals(expected, entries(FileServiceFactory.getAttachmentFileService().getInputStream(path)));
        assertTrue(path.endsWith("invoices.zip"));
        assertFalse(Files.exists(Paths.get(dir, "invoices.zip")));

        // Waits longer than the lifetime of 1 passed to uploadTempFile; after that the cache
        // returns null for the URL.
        Thread.sleep(1100);
        assertNull(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }
}
