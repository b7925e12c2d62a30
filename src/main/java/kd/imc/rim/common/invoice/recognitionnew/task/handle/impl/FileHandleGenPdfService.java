/*
 * Queues rows with DOWN_TYPE_GEN through the parent's insert. When a row is handled, it reads the
 * OFD at ofd_url, converts it to PDF, uploads it and sets pdf_url on the invoice's
 * rim_invoice_file record through updateInvoiceFile, which also records the change history. A
 * missing OFD, an empty upload url or an exception during conversion or upload returns false
 * without touching the record.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.util.ofd.OfdUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * PDF generation: the PDF of an invoice whose original is an OFD (row ofd_url) is made, stored and
 * linked as the invoice file's pdf_url.
 */
public class FileHandleGenPdfService extends FileHandleInvoiceDownService {

    private static final Log logger = LogFactory.getLog(FileHandleGenPdfService.class);

    @Override
    public void insert(String fileId, JSONObject object) {
        insert(fileId, object, DOWN_TYPE_GEN);
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        byte[] ofd = FileUtils.getAttachmentByte(object.getString("ofd_url"));
        if (ofd == null) {
            return false;
        }
        try {
            String pdfUrl = FileConvertUtils.upload(OfdUtil.convertToPdfNew(ofd), "pdf");
            if (StringUtils.isEmpty(pdfUrl)) {
                return false;
            }
            // Only pdf_url is set; the record's other links stay as they were.
            updateInvoiceFile(object.getString("serial_no"), Collections.singletonMap("pdf_url", pdfUrl));
            return true;
        } catch (Exception e) {
            logger.info("生成pdf失败{}:{}", object.getString("serial_no"), e.getMessage());
            return false;
        }
    }
}
