package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Image creation: the first page of the invoice's PDF (row pdf_url, else download_url) is rendered
 * as its image and linked as the invoice file's snapshot_url and image_url.
 */
public class FileHandleCreateImgService extends FileHandleInvoiceDownService {

    private static final Log logger = LogFactory.getLog(FileHandleCreateImgService.class);

    @Override
    public void insert(String fileId, JSONObject object) {
        insert(fileId, object, DOWN_TYPE_IMG);
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        String pdfUrl = StringUtils.isNotEmpty(object.getString("pdf_url")) ? object.getString("pdf_url")
                : object.getString("download_url");
        String imageUrl = createImage(pdfUrl);
        if (StringUtils.isEmpty(imageUrl)) {
            return false;
        }
        updateInvoiceFile(object.getString("serial_no"), imageLinks(imageUrl));
        return true;
    }

    /** The stored image of the PDF's first page; "" when the PDF cannot be read or rendered. */
    protected static String createImage(String pdfUrl) {
        byte[] pdf = FileUtils.getAttachmentByte(pdfUrl);
        if (pdf == null) {
            return "";
        }
        try {
            return new FileConvertService().pdf2imageByte(pdf, FileUploadUtils.getInvoiceDir("snap") + UUID.randomUUIDZero() + ".jpg");
        } catch (Exception e) {
            logger.info("生成图片失败{}:{}", pdfUrl, e.getMessage());
            return "";
        }
    }

    protected static Map<String, String> imageLinks(String imageUrl) {
        Map<String, String> links = new LinkedHashMap<>();
        links.put("snapshot_url", imageUrl);
        links.put("image_url", imageUrl);
        return links;
    }
}
