package kd.imc.rim.common.utils.itextpdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Splitting of PDF files into pages for recognition (done with PDFBox; the name is historical).
 * Split results are cached by content hash, so a file sent again is not split and stored again.
 */
public class ItextPdfUtils {

    private static final Log LOGGER = LogFactory.getLog(ItextPdfUtils.class);

    private static final String CACHE_PREFIX = "rim_pdf_split_";

    private static final int DEFAULT_MAX_PAGES = 50;

    private static final int DEFAULT_CACHE_HOURS = 24;

    private static final float DEFAULT_DPI = 200f;

    /**
     * The PDF as a file entity with its hash and size; a PDF of more than one page gets each page
     * stored as a PDF of its own, as sub files named name_0.pdf, name_1.pdf, ... The content is
     * fileByte, or the stored file at url when fileByte is empty. More pages than rim_fpzs
     * maxpdfpage (default 50) are refused with error 0300.
     */
    public static FormFileEntity extractpdf(String url, String fileName, byte[] fileByte) throws IOException {
        byte[] content = fileByte;
        if (content == null || content.length == 0) {
            try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(
                    FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
                content = FileUtils.getByte(in);
            }
        }
        // The entity does not carry the content: readers take it from url.
        FormFileEntity fileEntity = new FormFileEntity(url, fileName);
        fileEntity.setFileType("pdf");
        if (content == null) {
            return fileEntity;
        }
        String fileHash = FileConvertUtils.getSHA256(content);
        fileEntity.setFileHash(fileHash);
        fileEntity.setFileSize(content.length);

        String cacheKey = "pdf" + fileHash;
        FormFileEntity cacheResult = getSplitResultCache(cacheKey);
        if (cacheResult != null) {
            fileEntity.setSignatureFlag(cacheResult.isSignatureFlag());
            fileEntity.setSubFileList(cacheResult.getSubFileList());
            return fileEntity;
        }
        try (PDDocument document = PDDocument.load(content)) {
            int numberOfPages = document.getNumberOfPages();
            int maxPdfPage = getMaxPdfPage();
            if (numberOfPages > maxPdfPage) {
                throw new MsgException("0300", String.format(ResManager.loadKDString("解析失败,多页pdf超过%1$s页。",
                        "ItextPdfUtils_0", "imc-rim-common", new Object[0]), maxPdfPage));
            }
            boolean signed = !document.getSignatureDictionaries().isEmpty();
            fileEntity.setSignatureFlag(signed);
            if (numberOfPages > 1) {
                String baseName = StringUtils.isEmpty(fileName) ? fileHash
                        : (fileName.lastIndexOf('.') < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf('.')));
                for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
                    byte[] pageByte = extractPage(document, pageIndex);
                    String pageName = baseName + '_' + pageIndex + ".pdf";
                    String pageUrl = FileConvertUtils.upload(pageByte, "pdf");
                    if (StringUtils.isEmpty(pageUrl)) {
                        throw new IOException("page " + pageIndex + " of " + fileName + " could not be stored");
                    }
                    FormFileEntity pageEntity = new FormFileEntity(pageUrl, pageName);
                    pageEntity.setFileByte(pageByte);
                    pageEntity.setFileType("pdf");
                    pageEntity.setFileHash(FileConvertUtils.getSHA256(pageByte));
                    pageEntity.setFileSize(pageByte.length);
                    pageEntity.setSignatureFlag(signed);
                    fileEntity.addSubFile(pageEntity);
                }
            }
        }
        cacheSplitResult(cacheKey, fileEntity);
        return fileEntity;
    }

    /** The split result cached under the key (without file contents), or null. */
    public static FormFileEntity getSplitResultCache(String key) {
        String value = CacheHelper.get(CACHE_PREFIX + key);
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            return fromJson(JSONObject.parseObject(value));
        } catch (Exception e) {
            LOGGER.info("bad split cache {}: {}", key, e);
            return null;
        }
    }

    /** Caches the split result (urls, names, types, hashes; not the contents) for rim_recog_check cache_hour hours (default 24). */
    public static void cacheSplitResult(String key, FormFileEntity fileEntity) {
        if (fileEntity == null) {
            return;
        }
        int hours = DEFAULT_CACHE_HOURS;
        String cacheHour = ImcConfigUtil.getValue("rim_recog_check", "cache_hour");
        if (StringUtils.isNotBlank(cacheHour)) {
            try {
                hours = Math.max(0, (int) Double.parseDouble(cacheHour.trim()));
            } catch (NumberFormatException e) {
                hours = DEFAULT_CACHE_HOURS;
            }
        }
        if (hours == 0) {
            return;
        }
        CacheHelper.put(CACHE_PREFIX + key, toJson(fileEntity).toJSONString(), hours * 3600);
    }

    /** The resolution for rendering PDF pages to images: rim_recog_check split_pdf_dpi, default 200. */
    public static float getSplitPdfDpi() {
        String dpi = ImcConfigUtil.getValue("rim_recog_check", "split_pdf_dpi");
        if (StringUtils.isNotBlank(dpi)) {
            try {
                float value = Float.parseFloat(dpi.trim());
                if (value > 0) {
                    return value;
                }
            } catch (NumberFormatException e) {
                LOGGER.info("bad split_pdf_dpi: {}", dpi);
            }
        }
        return DEFAULT_DPI;
    }

    private static int getMaxPdfPage() {
        String maxPdfPage = ImcConfigUtil.getValue("rim_fpzs", "maxpdfpage");
        if (StringUtils.isNotBlank(maxPdfPage)) {
            return Integer.parseInt(maxPdfPage.trim());
        }
        return DEFAULT_MAX_PAGES;
    }

    private static byte[] extractPage(PDDocument document, int pageIndex) throws IOException {
        try (PDDocument page = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            page.importPage(document.getPage(pageIndex));
            page.save(out);
            return out.toByteArray();
        }
    }

    private static JSONObject toJson(FormFileEntity fileEntity) {
        JSONObject json = new JSONObject();
        json.put("fileUrl", fileEntity.getFileUrl());
        json.put("fileName", fileEntity.getFileName());
        json.put("fileType", fileEntity.getFileType());
        json.put("fileHash", fileEntity.getFileHash());
        json.put("fileSize", fileEntity.getFileSize());
        json.put("signatureFlag", fileEntity.isSignatureFlag());
        if (fileEntity.getSubFileList() != null) {
            JSONArray subFiles = new JSONArray();
            for (FormFileEntity subFile : fileEntity.getSubFileList()) {
                subFiles.add(toJson(subFile));
            }
            json.put("subFileList", subFiles);
        }
        return json;
    }

    private static FormFileEntity fromJson(JSONObject json) {
        FormFileEntity fileEntity = new FormFileEntity(json.getString("fileUrl"), json.getString("fileName"));
        fileEntity.setFileType(json.getString("fileType"));
        fileEntity.setFileHash(json.getString("fileHash"));
        fileEntity.setFileSize(json.getIntValue("fileSize"));
        fileEntity.setSignatureFlag(json.getBooleanValue("signatureFlag"));
        JSONArray subFiles = json.getJSONArray("subFileList");
        if (subFiles != null) {
            for (int i = 0; i < subFiles.size(); i++) {
                fileEntity.addSubFile(fromJson(subFiles.getJSONObject(i)));
            }
        }
        return fileEntity;
    }
}
