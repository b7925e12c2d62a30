package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;

/**
 * Hashing and storing of converted files (split pages, rendered images, converted PDFs).
 */
public class FileConvertUtils {

    /** The SHA-256 of the content as 64 lower-case hex digits; null for null content. */
    public static String getSHA256(byte[] content) {
        if (content == null) {
            return null;
        }
        try {
            return FileUtils.getSHA256(new ByteArrayInputStream(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the content as a new file with the extension in the "convert" folder; returns its url, "" on failure. */
    public static String upload(byte[] content, String fileType) {
        String fileName = java.util.UUID.randomUUID().toString().replace("-", "") + '.' + fileType;
        return upload(content, fileName, FileUploadUtils.getInvoiceDir("convert") + fileName);
    }

    /**
     * Stores the content at path (a new file in the "convert" folder when path is empty); fileName
     * defaults to the path's last part. Returns the url, "" when there is no content or on failure.
     */
    public static String upload(byte[] content, String fileName, String path) {
        if (content == null) {
            return "";
        }
        String storePath = path;
        if (StringUtils.isBlank(storePath)) {
            String name = StringUtils.isBlank(fileName) ? java.util.UUID.randomUUID().toString().replace("-", "")
                    : fileName;
            storePath = FileUploadUtils.getInvoiceDir("convert") + name;
        }
        String name = StringUtils.isBlank(fileName) ? storePath.substring(storePath.lastIndexOf('/') + 1) : fileName;
        return FileUploadUtils.upload(storePath, name, new ByteArrayInputStream(content));
    }
}
