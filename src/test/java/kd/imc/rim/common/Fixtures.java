package kd.imc.rim.common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.CloudRoutes;
import outside.server.RecognitionRoutes;
import outside.server.StubServer;

/** Data and settings the tests share: an org with its enterprise, an issued invoice, the channels' settings. */
public final class Fixtures {

    public static final long ORG = 100001L;
    public static final String TAX_NO = "91310000MA1FL1234X";

    /** An issued special invoice with one goods line, as the tax authority knows it. */
    public static JSONObject specialInvoice() {
        JSONObject item = new JSONObject();
        item.put("goodsName", "*信息技术服务*软件维护");
        item.put("num", new BigDecimal("2"));
        item.put("unitPrice", new BigDecimal("500"));
        item.put("detailAmount", new BigDecimal("1000.00"));
        item.put("taxRate", new BigDecimal("0.06"));
        item.put("taxAmount", new BigDecimal("60.00"));
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("invoiceCode", "3100231130");
        invoice.put("invoiceNo", "04512345");
        invoice.put("invoiceDate", "2026-11-02");
        invoice.put("invoiceAmount", new BigDecimal("1000.00"));
        invoice.put("totalTaxAmount", new BigDecimal("60.00"));
        invoice.put("totalAmount", new BigDecimal("1060.00"));
        invoice.put("buyerName", "上海测试有限公司");
        invoice.put("buyerTaxNo", TAX_NO);
        invoice.put("salerName", "杭州软件有限公司");
        invoice.put("salerTaxNo", "91330100MA2B0000XY");
        invoice.put("items", new JSONArray().fluentAdd(item));
        return invoice;
    }

    /** The receipt channel (authtype: "4" e-tax, "5" Leqi) of the buyer's enterprise, a general taxpayer. */
    public static void channel(String dkType) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,authtype,taxpayertype",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", TAX_NO)});
        enterprise.set("authtype", dkType);
        enterprise.set("taxpayertype", "1");
        SaveServiceHelper.save(new DynamicObject[] {enterprise});
    }

    /** Settings that point every channel at the stand-ins, and the buyer's enterprise. */
    public static void connectChannels() {
        String base = StubServer.start();
        CloudRoutes.registerClient("rim-client", "s3cret");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "url", base);
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientid", "rim-client");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientsecret", "s3cret");
        ImcConfigUtil.putCache("rim_aisino", "url", base);
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("number", TAX_NO);
        enterprise.set("name", "上海测试有限公司");
        enterprise.set("org", ORG);
        SaveServiceHelper.save(new DynamicObject[] {enterprise});
        RequestContext.get().setOrgId(ORG);
        RequestContext.get().setUserId("1");
    }


    public static final String SUPPLIER_NAME = "杭州软件有限公司";

    /** The seller of specialInvoice() as a supplier, with an enabled match rule of the org: amounts within 1.00, no date limits. */
    public static long matchSupplierWithRule() {
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        supplier.set("number", "S001");
        supplier.set("name", SUPPLIER_NAME);
        supplier.set("enable", "1");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_rule");
        rule.set("number", "R01");
        rule.set("enable", "1");
        rule.set("createorg", ORG);
        rule.set("priority", "1");
        rule.set("priority_rule", "1");
        rule.set("store_date", "1");
        rule.set("invoice_date", "1");
        rule.set("invoice_amount", true);
        rule.set("percent_abs_amount", "1");
        rule.set("abs_amount", new BigDecimal("1.00"));
        SaveServiceHelper.save(new DynamicObject[] {supplier, rule});
        return supplier.getLong("id");
    }

    /** Saves specialInvoice() under another number and date as a checked invoice; its serial number. */
    public static String savedInvoice(String invoiceNo, String invoiceDate) {
        JSONObject invoice = specialInvoice();
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceDate", invoiceDate);
        invoice.put("checkStatus", "1");
        invoice.put("invoiceType", String.valueOf(invoice.get("invoiceType")));
        return InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice).getSerialNo();
    }

    /** An unmatched in-stock bill of the supplier for the org, system "ERP", with one line. */
    public static DynamicObject inStockBill(long supplier, String billNo, String material, String num, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("rim_instock_bill");
        bill.set("billno", billNo);
        bill.set("supplier", supplier);
        bill.set("org", ORG);
        bill.set("system", "ERP");
        bill.set("match_status", "1");
        DynamicObject line = bill.getDynamicObjectCollection("items").addNew();
        line.set("uniqueid", billNo + "-1");
        line.set("material_name", material);
        line.set("unit_text", "项");
        line.set("num", new BigDecimal(num));
        line.set("unit_price", new BigDecimal(amount).divide(new BigDecimal(num), 6, java.math.RoundingMode.HALF_UP));
        line.set("amount", new BigDecimal(amount));
        line.set("line_match_status", "1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** A small JPG that carries the document it shows as a recognition marker after the image data. */
    public static byte[] markedImage(JSONObject document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
        out.write((RecognitionRoutes.MARKER + JSON.toJSONString(document)).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /** A PDF with one page per document, each page's text a recognition marker of its document. */
    public static byte[] markedPdf(JSONObject... documents) throws IOException {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (JSONObject document : documents) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 3);
                    content.newLineAtOffset(10, 700);
                    content.showText(RecognitionRoutes.MARKER
                            + JSON.toJSONString(document, SerializerFeature.BrowserCompatible));
                    content.endText();
                }
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** A small OFD (a zip) whose custom data carry the invoice number. */
    public static byte[] ofd(String invoiceNo) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("OFD.xml"));
            zip.write(("<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:DocBody><ofd:DocInfo><ofd:CustomDatas>"
                    + "<ofd:CustomData Name=\"InvoiceNo\">" + invoiceNo + "</ofd:CustomData>"
                    + "</ofd:CustomDatas></ofd:DocInfo></ofd:DocBody></ofd:OFD>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    public static final String BILL_TYPE = "er_dailyreimbursebill";

    /** The special invoice with another number, saved in the store (1060.00); its serial number. */
    public static String saveInvoice(String invoiceNo) {
        JSONObject invoice = specialInvoice();
        invoice.put("invoiceNo", invoiceNo);
        return kd.imc.rim.common.invoice.save.InvoiceSaveService.newInstance(invoice.getString("invoiceType"))
                .save(invoice).getSerialNo();
    }

    /** A business system's request for bill billId (BX-billId, resource "er") with these invoices of 1060.00. */
    public static java.util.Map<String, Object> billRequest(String billId, String status, String... serials) {
        JSONObject request = new JSONObject();
        request.put("billId", billId);
        request.put("billNo", "BX-" + billId);
        request.put("billType", BILL_TYPE);
        request.put("resource", "er");
        request.put("bussinSysBillStatus", status);
        request.put("orgId", ORG);
        JSONArray invoices = new JSONArray();
        for (String serial : serials) {
            invoices.add(new JSONObject().fluentPut("serialNo", serial).fluentPut("amount", "1060.00"));
        }
        request.put("invoiceData", invoices);
        return request;
    }
}
