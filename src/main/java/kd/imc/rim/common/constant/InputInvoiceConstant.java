package kd.imc.rim.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constants of input (received) invoices.
 */
public class InputInvoiceConstant {

    /** Attachment file extensions accepted when not every type is allowed: images, PDF, OFD, office documents, text. */
    public static final String[] ALLOW_FILE_TYPE = {"jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff", "pdf", "ofd",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt"};

    /**
     * Fields of an electronic invoice compared between the check result and the recognition, in
     * display order: field key -> label.
     */
    public static Map<String, String> eInvoiceCompareFields() {
        Map<String, String> fields = new LinkedHashMap<>(16);
        fields.put("invoiceCode", ResManager.loadKDString("发票代码", "InputInvoiceConstant_0", "imc-rim-common"));
        fields.put("invoiceNo", ResManager.loadKDString("发票号码", "InputInvoiceConstant_1", "imc-rim-common"));
        fields.put("invoiceDate", ResManager.loadKDString("开票日期", "InputInvoiceConstant_2", "imc-rim-common"));
        fields.put("invoiceAmount", ResManager.loadKDString("金额", "InputInvoiceConstant_3", "imc-rim-common"));
        fields.put("totalTaxAmount", ResManager.loadKDString("税额", "InputInvoiceConstant_4", "imc-rim-common"));
        fields.put("totalAmount", ResManager.loadKDString("价税合计", "InputInvoiceConstant_5", "imc-rim-common"));
        fields.put("buyerName", ResManager.loadKDString("购买方名称", "InputInvoiceConstant_6", "imc-rim-common"));
        fields.put("buyerTaxNo", ResManager.loadKDString("购买方税号", "InputInvoiceConstant_7", "imc-rim-common"));
        fields.put("salerName", ResManager.loadKDString("销售方名称", "InputInvoiceConstant_8", "imc-rim-common"));
        fields.put("salerTaxNo", ResManager.loadKDString("销售方税号", "InputInvoiceConstant_9", "imc-rim-common"));
        return fields;
    }
}
