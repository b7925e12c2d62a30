/*
 * Collects files into a per-instance temporary directory, packs them into one zip archive beside
 * that directory, and hands the archive to the temp file cache or to the attachment file service.
 * The constructor creates the working directory under a fixed base folder inside java.io.tmpdir.
 * writeFile fills that directory, and zipDirectory archives it to the path kept in zipFile; the
 * upload methods call zipDirectory themselves when no archive exists yet. delete and close remove
 * both the directory and the archive, and deleteHisDir sweeps entries in the base folder that are
 * older than five hours.
 */
package kd.imc.rim.common.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.utils.FileUploadUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ZipService implements AutoCloseable {
    /**
     * Name of the shared base folder under java.io.tmpdir; every instance creates its own working
     * directory inside it, and deleteHisDir scans it for leftovers.
     */
    private static final String tempFileName = "rimtemp9876";
    /**
     * Per-instance working directory, set once by the constructor and walked by zipDirectory.
     */
    private Path zipDir;
    /**
     * Absolute path of the built archive; it stays null until zipDirectory runs, and the upload
     * methods test that null to decide whether to build the archive first.
     */
    private String zipFile;

    public ZipService() throws IOException {
        createTempDir();
    }


    public void writeFile(String fileName, InputStream inputStream) throws IOException {
        // The name is sanitized first, so separators and special characters are stripped: for
        // example "a/b.pdf" becomes "ab.pdf" and is written directly inside zipDir.
        Path targetPath = Paths.get(zipDir.toAbsolutePath().toString() + File.separator + sanitizeFileName(fileName));

        Path parentDir = targetPath.getParent();
        if (parentDir != null && !Files.exists(parentDir)) {
            Files.createDirectories(parentDir);
        }


        // TRUNCATE_EXISTING means that writing the same sanitized name twice replaces the earlier
        // content instead of appending to it. The caller's stream is wrapped in a channel that
        // this try block closes, so the stream is closed here as well.
        try (ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
             FileChannel outputChannel = FileChannel.open(targetPath,
                     StandardOpenOption.CREATE,
                     StandardOpenOption.WRITE,
                     StandardOpenOption.TRUNCATE_EXISTING)) {

            // Long.MAX_VALUE serves only as an upper bound on the byte count, so the input's
            // length does not have to be known in advance.
            outputChannel.transferFrom(inputChannel, 0, Long.MAX_VALUE);
        }
    }


    /**
     * Characters not allowed in file names on common file systems, including both path separators.
     */
    private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile("[\\\\/:*?\"<>|]");
    private static final Pattern OTHER_SPECIAL_CHARS_PATTERN = Pattern.compile("[!#$%&'()+,;=@\\[\\]^`{}~]");

    /**
     * Returns "unknown" for null or empty input. Otherwise it strips both character classes, then
     * trailing dots and whitespace, and falls back to a timestamped name if nothing is left. For
     * example, "report?.pdf.. " becomes "report.pdf", and "???" becomes "file_" followed by the
     * current milliseconds.
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) return "unknown";

        // Remove illegal characters
        String safeName = ILLEGAL_CHARS_PATTERN.matcher(fileName).replaceAll("");
        // Remove other special chars
        safeName = OTHER_SPECIAL_CHARS_PATTERN.matcher(safeName).replaceAll("");

        // Trim spaces and dots at the end
        safeName = safeName.replaceAll("[.\\s]+$", "");

        // Ensure file name is not empty
        if (safeName.isEmpty()) {
            safeName = "file_" + System.currentTimeMillis();
        }

        return safeName;
    }


    public void zipDirectory(String zipName) throws IOException {
        // The archive is written next to zipDir, in the base folder, and named after the working
        // directory plus the sanitized name: zipName "invoices.zip" gives something like
        // tmp_123_invoices.zip. No extension is added here.
        zipFile = zipDir.getParent().toAbsolutePath().toString() + File.separator + zipDir.getFileName() + "_" + sanitizeFileName(zipName);

        try (FileOutputStream fios = new FileOutputStream(zipFile);
             ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(fios);
             Stream<Path> paths = Files.walk(zipDir)) {
            // Only non-directory paths get entries. Each entry name is the path relative to
            // zipDir, so directories appear only as prefixes of file names.
            paths
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        try {
                            ZipArchiveEntry entry = new ZipArchiveEntry(zipDir.relativize(path).toString());
                            zaos.putArchiveEntry(entry);
                            try (InputStream is = Files.newInputStream(path)) {
                                IOUtils.copy(is, zaos);
                            }
                            zaos.closeArchiveEntry();
                        } catch (IOException e) {
                            // An IOException cannot leave the lambda, so it is wrapped; it leaves
                            // zipDirectory as an UncheckedIOException after the streams close, and
                            // the archive file already created stays on disk.
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }


    /**
     * Create a temporary directory
     */
    private void createTempDir() throws IOException {
        // The guard means zipDir is created only once per instance.
        if (zipDir == null) {
            File baseDir = getBaseTempDir();
            // createTempDirectory gives each instance a unique name starting with tmp_, so
            // instances that share the base folder do not collide.
            zipDir = Files.createTempDirectory(Paths.get(baseDir.getAbsolutePath()), "tmp_");
        }
    }

    private File getBaseTempDir() {
        // normalize collapses redundant separators and dot segments in the joined path.
        String tempDir = FilenameUtils.normalize(System.getProperty("java.io.tmpdir") + File.separator + tempFileName);
        File dir = new File(tempDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Delete the temporary directory and the zip file
     */
    public void delete() throws IOException {
        // Removes the working directory first, then the archive. delete(Path) swallows every
        // error, so in practice this call does not throw.
        delete(zipDir);
        delete(zipFile == null ? null : Paths.get(zipFile));
    }


    /**
     * Builds the archive on first use, with fileName as its name, then streams it into the common
     * temp file cache, which returns a URL. If zipDirectory already ran, the existing archive is
     * reused, so files written after that are not included.
     */
    public String uploadTempFile(String fileName, int timeOut) throws IOException {
        if (zipFile == null) {
            zipDirectory(fileName);
        }
        //上传到缓存
        try (FileInputStream in = new FileInputStream(zipFile)) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, timeOut);
        }
    }

    /**
     * Stores the archive in the attachment file service at the invoice temp directory plus
     * fileName, deleting any file already at that path so the upload replaces it. Any exception
     * from the service yields null, but an IOException raised while building the archive still
     * propagates.
     */
    public String uploadAttachment(String fileName) throws IOException {
        if (zipFile == null) {
            zipDirectory(fileName);
        }
        //上传到附件
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String storePath = FileUploadUtils.getInvoiceDir("temp") + fileName;
        try {
            FileItem fileItem;
            try (FileInputStream fis = new FileInputStream(zipFile)) {
                fileItem = new FileItem(fileName, storePath, fis);
                if (fileService.exists(storePath)) {
                    fileService.delete(storePath);
                }
                return fileService.upload(fileItem);
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes a file or a whole tree depth-first: files are removed in visitFile, and each
     * directory in postVisitDirectory once its contents are gone. A null or missing path does
     * nothing, and any error is ignored, so a file that cannot be deleted ends the walk quietly
     * and leaves the rest in place.
     */
    public void delete(Path path) throws IOException {
        try {
            if (path != null && Files.exists(path)) {
                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                        // Ignore listing failures
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * Returns the shared base folder, the parent of zipDir, which is also where the archive is
     * written.
     */
    public String getDirPath() {
        return zipDir.getParent().toAbsolutePath().toString();
    }

    @Override
    public void close() throws Exception {
        this.delete();
    }

    /**
     * 删除历史目录
     */
    public void deleteHisDir() {
        // The cutoff is now minus five hours. Any entry in the base folder last modified before it
        // is removed, whether it is a working directory or an archive, and no matter which
        // instance created it.
        File baseFile = getBaseTempDir();
        Calendar cl = Calendar.getInstance();
        cl.setTime(new Date());
        cl.add(Calendar.HOUR, -5);
        long last = cl.getTimeInMillis();
        File[] files = baseFile.listFiles();
        for (File file : files) {
            if (file.lastModified() < last) {
                try {
                    delete(file.toPath());
                } catch (IOException e) {
                    // Ignore errors
                }
            }
        }
    }
}
