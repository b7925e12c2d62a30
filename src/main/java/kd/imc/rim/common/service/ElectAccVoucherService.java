package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Electronic accounting vouchers: an invoice file (OFD or PDF) that carries its XBRL voucher
 * data, as an attachment of the OFD or PDF, or beside the invoice file in a zip. The invoice the
 * XBRL states is checked and saved with the invoice file as its original. errcode "0001" when the
 * file is no voucher (the caller then treats it otherwise).
 */
public class ElectAccVoucherService {

    private static final Log logger = LogFactory.getLog(ElectAccVoucherService.class);

    public JSONObject dealVoucher(String url, String fileName, Long orgId, JSONObject businessParam,
            IRecognitionListener recognitionListener) {
        byte[] content = FileUtils.getAttachmentByte(url);
        byte[] xbrl = null;
        String invoiceUrl = url;
        String invoiceFileName = fileName;
        if (content != null && FileUtils.checkFileType(fileName, "zip", "ofd")) {
            for (Map.Entry<String, byte[]> entry : EInvoiceZipXmlDealService.unzip(content).entrySet()) {
                if (FileUtils.checkFileType(entry.getKey(), "xbrl")) {
                    xbrl = entry.getValue();
                } else if (FileUtils.checkFileType(fileName, "zip") && FileUtils.checkFileType(entry.getKey(), "ofd", "pdf")) {
                    invoiceFileName = entry.getKey();
                    invoiceUrl = FileConvertUtils.upload(entry.getValue(), FileUtils.getFileType(entry.getKey()));
                }
            }
        } else if (content != null && FileUtils.checkFileType(fileName, "pdf")) {
            xbrl = embeddedXbrl(content);
        }
        JSONObject invoice = xbrl == null ? null : EInvoiceZipXmlDealService.readInvoice(xbrl);
        if (invoice == null) {
            JSONObject result = new JSONObject();
            result.put("errcode", "0001");
            result.put("description", ResManager.loadKDString("不是电子会计凭证", "ElectAccVoucherService_0", "imc-rim-common"));
            return result;
        }
        invoice.put(FileUtils.checkFileType(invoiceFileName, "ofd") ? "ofdUrl" : "pdfUrl", invoiceUrl);
        invoice.put("fileName", invoiceFileName);
        return EInvoiceZipXmlDealService.checkAndSave(new JSONArray().fluentAdd(invoice), orgId, businessParam);
    }

    /** The first embedded file of the PDF named *.xbrl, or null. */
    private static byte[] embeddedXbrl(byte[] pdf) {
        try (PDDocument document = PDDocument.load(pdf)) {
            PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
            PDEmbeddedFilesNameTreeNode files = names == null ? null : names.getEmbeddedFiles();
            Map<String, PDComplexFileSpecification> specs = files == null ? null : files.getNames();
            if (specs == null) {
                return null;
            }
            for (Map.Entry<String, PDComplexFileSpecification> spec : specs.entrySet()) {
                PDEmbeddedFile file = spec.getValue().getEmbeddedFile();
                if (file != null && FileUtils.checkFileType(spec.getKey(), "xbrl")) {
                    return file.toByteArray();
                }
            }
        } catch (IOException e) {
            logger.info("电子会计凭证解析失败：{}", e.getMessage());
        }
        return null;
    }
}
