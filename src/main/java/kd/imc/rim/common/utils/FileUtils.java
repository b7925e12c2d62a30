package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * File names, types and contents: reading stored attachments, downloading files by url and
 * storing them again.
 */
public class FileUtils {

    private static final Log LOGGER = LogFactory.getLog(FileUtils.class);

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif",
            "tiff");

    private static final List<String> EXCEL_TYPES = Arrays.asList("xls", "xlsx");

    /** attach_type codes of rim_attach by file extension. */
    private static final Map<String, String> ATTACH_TYPES = new HashMap<>();

    /** The extension a stored attach_type code stands for. */
    private static final Map<String, String> TYPE_EXTENSIONS = new HashMap<>();

    static {
        ATTACH_TYPES.put("pdf", "1");
        for (String image : IMAGE_TYPES) {
            ATTACH_TYPES.put(image, "2");
        }
        ATTACH_TYPES.put("ofd", "4");
        ATTACH_TYPES.put("doc", "5");
        ATTACH_TYPES.put("docx", "5");
        ATTACH_TYPES.put("xls", "6");
        ATTACH_TYPES.put("xlsx", "6");
        ATTACH_TYPES.put("pptx", "7");
        ATTACH_TYPES.put("txt", "8");
        TYPE_EXTENSIONS.put("1", "pdf");
        TYPE_EXTENSIONS.put("2", "jpg");
        TYPE_EXTENSIONS.put("4", "ofd");
        TYPE_EXTENSIONS.put("5", "docx");
        TYPE_EXTENSIONS.put("6", "xlsx");
        TYPE_EXTENSIONS.put("7", "pptx");
        TYPE_EXTENSIONS.put("8", "txt");
    }

    /** The whole content of the stream, which is not closed; null for a null stream or a read error. */
    public static byte[] getByte(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            LOGGER.error("read file stream failed", e);
            return null;
        }
    }

    /** Whether the file name's extension is one of the types, ignoring case. */
    public static boolean checkFileType(String fileName, String... types) {
        String fileType = getFileType(fileName);
        if (StringUtils.isEmpty(fileType) || types == null) {
            return false;
        }
        for (String type : types) {
            if (fileType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** The lower-case text after the last '.' of the name (a url's query left out); "" when none. */
    public static String getFileType(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        String name = StringUtils.substringBefore(fileName.trim(), "?");
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The type from the file name, or from the url when the name has no extension. */
    public static String getFileType(String fileName, String url) {
        String fileType = getFileType(fileName);
        return StringUtils.isEmpty(fileType) ? getFileType(url) : fileType;
    }

    /** Whether the name (or a bare extension) is an Excel workbook. */
    public static boolean isExcel(String fileName) {
        return EXCEL_TYPES.contains(extensionOf(fileName));
    }

    /** Whether the name (or a bare extension) is an image. */
    public static boolean isImage(String fileName) {
        return IMAGE_TYPES.contains(extensionOf(fileName));
    }

    /**
     * The attach_type code of rim_attach for an extension (pdf 1, image 2, ofd 4, doc/docx 5,
     * xls/xlsx 6, pptx 7, txt 8); a value that is already a code, or another extension, is kept
     * (lower case).
     */
    public static String getFileTypeByExtension(String extension) {
        if (StringUtils.isBlank(extension)) {
            return extension;
        }
        String value = extensionOf(extension);
        String code = ATTACH_TYPES.get(value);
        return code == null ? value : code;
    }

    /** The extension for an attach_type code; a value that is no code is taken as an extension already. */
    public static String getExtensionByFileType(String fileType) {
        if (StringUtils.isBlank(fileType)) {
            return fileType;
        }
        String value = fileType.trim();
        String extension = TYPE_EXTENSIONS.get(value);
        return extension == null ? extensionOf(value) : extension;
    }

    /**
     * The content of a file: an http(s) url is downloaded, anything else is read from the attachment
     * file service. Null when it cannot be read.
     */
    public static byte[] getAttachmentByte(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            if (isHttpUrl(url)) {
                return download(url).getRight();
            }
            try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(
                    FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
                return getByte(in);
            }
        } catch (Exception e) {
            LOGGER.error("read file failed: " + CommonUtils.getUrlLog(url), e);
            return null;
        }
    }

    /** Stores the file at the url again under a new random name; see {@link #downLoadAndUpload(String, String)}. */
    public static String downLoadAndUpload(String url) {
        return downLoadAndUpload(url, java.util.UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Reads the file at the url (downloaded when http(s)) and stores it in the attachment file
     * service as newName plus the url's extension. Returns the stored url, or "" when the url is
     * empty or the file cannot be read or stored.
     */
    public static String downLoadAndUpload(String url, String newName) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        byte[] content = getAttachmentByte(url);
        if (content == null) {
            return "";
        }
        String fileType = getFileType(url);
        String fileName = StringUtils.isEmpty(fileType) ? newName : newName + '.' + fileType;
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("down") + fileName, fileName,
                new ByteArrayInputStream(content));
    }

    /** Downloads the url: the file name (from the response, else from the url) and the content. */
    public static Pair<String, byte[]> getFileContent(String url) throws IOException {
        return download(url);
    }

    /** Downloads the url by HTTP GET; the returned stream holds the whole content. */
    public static InputStream getInputStreamByGet(String url) throws IOException {
        return new ByteArrayInputStream(download(url).getRight());
    }

    /** The SHA-256 of the stream's content as lower-case hex; null for a null stream. */
    public static String getSHA256(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (DigestInputStream digestIn = new DigestInputStream(in, digest)) {
            IOUtils.consume(digestIn);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Pair<String, byte[]> download(String url) throws IOException {
        if (StringUtils.isBlank(url)) {
            throw new IOException("empty url");
        }
        String requestUrl = HttpUtil.replaceUrl(url);
        HttpGet httpGet = HttpUtil.getHttpGet(requestUrl);
        try (CloseableHttpClient client = HttpUtil.getConnection(HttpUtil.getProxy(requestUrl, null));
                CloseableHttpResponse response = client.execute(httpGet)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status != 200 || entity == null) {
                EntityUtils.consume(entity);
                throw new IOException("download failed, status " + status + ": " + CommonUtils.getUrlLog(url));
            }
            byte[] content = EntityUtils.toByteArray(entity);
            return Pair.of(fileNameOf(response.getFirstHeader("Content-Disposition"), url), content);
        }
    }

    private static String fileNameOf(Header disposition, String url) {
        if (disposition != null) {
            String value = disposition.getValue();
            int index = value.toLowerCase(Locale.ROOT).indexOf("filename=");
            if (index >= 0) {
                String name = StringUtils.substringBefore(value.substring(index + 9), ";").trim();
                name = StringUtils.strip(name, "\"");
                if (StringUtils.isNotEmpty(name)) {
                    return name;
                }
            }
        }
        String path = StringUtils.substringBefore(url, "?");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static boolean isHttpUrl(String url) {
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The extension of a name, or the value itself (lower case) when it has no '.'. */
    private static String extensionOf(String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.indexOf('.') < 0 ? trimmed.toLowerCase(Locale.ROOT) : getFileType(trimmed);
    }
}
