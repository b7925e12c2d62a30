/*
 * The platform's part, for a short run of the module: fills the in-memory store from
 * example/data.json, starts the outside-service stand-in (and gives the tax authority, the invoice
 * cloud and the file server their data), sets the request context, then sends each open-API request
 * of example/requests.json through FpzsOpenApiService's entry, as the platform does, and prints the
 * ApiResult. Text "${stub}" in the files stands for the stand-in server's address, "${file:NAME}" for
 * the download URL of a file of data.json.
 */
package outside.example;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import outside.server.CloudRoutes;
import outside.server.FpzsRoutes;
import outside.server.RecognitionRoutes;
import outside.server.StubServer;
import outside.server.TaxAuthority;

public final class Example {

    private static final String API_PACKAGE = "kd.imc.rim.common.multitenant.openapi.impl.";

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        String base = StubServer.start();
        JSONObject data = JSON.parseObject(read("/example/data.json").replace("${stub}", base));
        JSONObject context = data.getJSONObject("context");
        RequestContext rc = RequestContext.get();
        rc.setTenantId(context.getString("tenantId"));
        rc.setAccountId(context.getString("accountId"));
        rc.setUserId(context.getString("userId"));
        rc.setOrgId(context.getLongValue("orgId"));

        Map<String, String> files = serveFiles(data.getJSONArray("files"));
        JSONObject entities = data.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            JSONArray rows = entities.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                rows.getJSONObject(i).forEach(row::set);
                SaveServiceHelper.save(new DynamicObject[] {row});
            }
        }
        for (Object client : data.getJSONArray("cloudClients")) {
            CloudRoutes.registerClient(((JSONObject) client).getString("clientId"), ((JSONObject) client).getString("secret"));
        }
        for (Object invoice : data.getJSONArray("taxAuthority")) {
            TaxAuthority.issue((JSONObject) invoice);
        }
        JSONArray invoices = JSON.parseArray(substitute(data.getJSONArray("invoices").toJSONString(), files));
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);
        }

        JSONArray requests = JSON.parseArray(substitute(read("/example/requests.json"), files));
        for (int i = 0; i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            FpzsOpenApiService api = (FpzsOpenApiService) Class.forName(API_PACKAGE + request.getString("api"))
                    .getDeclaredConstructor().newInstance();
            Map<String, Object> body = new HashMap<>(4);
            body.put("reqMethod", request.getString("reqMethod"));
            body.put("reqParam", request.get("reqParam"));
            body.put("reqOrgId", request.get("reqOrgId"));
            String answer;
            try {
                ApiResult result = api.doCustomService(body);
                answer = String.valueOf(result);
            } catch (RuntimeException e) {
                answer = "failed: " + e;
            }
            System.out.println(request.getString("api") + "." + request.getString("reqMethod") + " -> " + answer);
        }
        System.exit(0);
    }

    /** Offers the files of data.json for download (a PDF with a line of text, or an image a recognition reads); name to URL. */
    private static Map<String, String> serveFiles(JSONArray files) throws IOException {
        Map<String, String> urls = new HashMap<>();
        for (int i = 0; files != null && i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            byte[] content = file.containsKey("pdfText") ? pdf(file.getString("pdfText")) : image(file.getJSONObject("document"));
            urls.put(file.getString("name"), FpzsRoutes.serve(file.getString("name"), content));
        }
        return urls;
    }

    private static String substitute(String text, Map<String, String> files) {
        String result = text;
        for (Map.Entry<String, String> file : files.entrySet()) {
            result = result.replace("${file:" + file.getKey() + "}", file.getValue());
        }
        return result;
    }

    private static byte[] pdf(String text) throws IOException {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] image(JSONObject document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
        out.write((RecognitionRoutes.MARKER + document.toJSONString()).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = Example.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("missing " + resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
