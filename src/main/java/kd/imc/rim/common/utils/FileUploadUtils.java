package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * Storing files in the attachment file service (or the temporary-file cache) and hashing stored
 * files.
 */
public class FileUploadUtils {

    private static final Log LOGGER = LogFactory.getLog(FileUploadUtils.class);

    /**
     * The folder for files of one kind ("attach", "cover", "snap", "temp", ...): rim/tenant/account/
     * kind/yyyyMMdd/, ending with "/", so that a file name can be appended.
     */
    public static String getInvoiceDir(String kind) {
        StringBuilder dir = new StringBuilder("rim/");
        RequestContext context = RequestContext.get();
        if (context != null) {
            appendSegment(dir, context.getTenantId());
            appendSegment(dir, context.getAccountId());
        }
        appendSegment(dir, kind);
        appendSegment(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()));
        return dir.toString();
    }

    /**
     * Stores the stream in the attachment file service at path, replacing a file already there.
     * Returns the stored url, or "" when it could not be stored.
     */
    public static String upload(String path, String fileName, InputStream in) {
        if (StringUtils.isBlank(path) || in == null) {
            return "";
        }
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            if (fileService.exists(path)) {
                fileService.delete(path);
            }
            String url = fileService.upload(new FileItem(fileName, path, in));
            return url == null ? "" : url;
        } catch (Exception e) {
            LOGGER.error("upload file failed: " + path, e);
            return "";
        }
    }

    /**
     * Stores base64 content under the file name: at path in the attachment file service, or, when
     * temp is true, in the temporary-file cache for the configured maximum time. Returns the url,
     * or "" when the content is empty, is no base64 or could not be stored.
     */
    public static String uploadBase64(String path, String fileName, String base64, boolean temp) {
        if (StringUtils.isBlank(base64)) {
            return "";
        }
        byte[] content;
        try {
            content = Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            LOGGER.error("bad base64 content of file " + fileName, e);
            return "";
        }
        if (!temp) {
            return upload(path, fileName, new ByteArrayInputStream(content));
        }
        try {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                    new ByteArrayInputStream(content), CommonUtils.getTempFileMaxTimeout());
        } catch (Exception e) {
            LOGGER.error("cache file failed: " + fileName, e);
            return "";
        }
    }

    /** The SHA-256 (lower-case hex) of a file stored in the attachment file service; null when it cannot be read. */
    public static String getSHA256FromAttach(String url) {
        try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(
                FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            return FileUtils.getSHA256(in);
        } catch (IOException e) {
            LOGGER.error("hash of stored file failed: " + url, e);
            return null;
        }
    }

    /** The SHA-256 (lower-case hex) of a file in the temporary-file cache; null when it is not (or no longer) there. */
    public static String getSHA256FromCache(String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return FileUtils.getSHA256(in);
        } catch (IOException e) {
            LOGGER.error("hash of cached file failed: " + url, e);
            return null;
        }
    }

    private static void appendSegment(StringBuilder dir, String segment) {
        if (StringUtils.isNotBlank(segment)) {
            dir.append(segment.trim()).append('/');
        }
    }
}
