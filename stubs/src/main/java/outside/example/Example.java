/*
 * The platform's part, for a short run of the module: fills the in-memory store from
 * example/data.json, starts the outside-service stand-in (and gives the tax authority, the invoice
 * cloud and the file server their data), sets the request context, then sends each open-API request
 * of example/requests.json through FpzsOpenApiService's entry, as the platform does, and prints the
 * ApiResult. Then it makes the calls of example/calls.json that no open-API method routes, as the
 * platform's plugins and scheduler make them, and prints each result. Text "${stub}" in the files
 * stands for the stand-in server's address, "${file:NAME}" for the download URL of a file of data.json.
 */
package outside.example;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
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
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.PropertyPreFilter;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import outside.server.BlacklistRoutes;
import outside.server.CloudRoutes;
import outside.server.FpzsRoutes;
import outside.server.RecognitionRoutes;
import outside.server.StubServer;
import outside.server.TaxAuthority;

public final class Example {

    private static final String API_PACKAGE = "kd.imc.rim.common.multitenant.openapi.impl.";
    /** Prints a stored object by its values, without its type. */
    private static final PropertyPreFilter VALUES = (serializer, object, name) -> !"dataEntityType".equals(name)
            && !"dynamicObjectType".equals(name);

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
        JSONObject cloud = JSON.parseObject(substitute(data.getJSONObject("cloud").toJSONString(), files));
        cloud.getJSONObject("pushed").forEach((serialNo, invoice) -> FpzsRoutes.push(serialNo, (JSONObject) invoice));
        cloud.getJSONObject("bills").forEach((expenseId, bill) -> FpzsRoutes.putBill(expenseId, (JSONObject) bill));
        cloud.getJSONObject("blacklist").forEach((day, entries) -> ((JSONArray) entries).forEach(e -> BlacklistRoutes.publish(day, (JSONObject) e)));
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
        JSONArray calls = JSON.parseArray(substitute(read("/example/calls.json"), files));
        JSONObject results = new JSONObject();
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String answer;
            try {
                Object result = call(call, results);
                results.put(call.getString("as"), result);
                answer = JSON.toJSONString(result, VALUES);
            } catch (Exception e) {
                answer = "failed: " + (e.getCause() != null ? e.getCause() : e);
            }
            System.out.println(call.getString("call") + " -> " + answer);
        }
        System.exit(0);
    }

    /**
     * Calls "pkg.Class.method(paramType,...)" with args (a text "$.name..." is a JSONPath into the
     * results of the calls before), on a new instance unless static, as user "userId" when given; the
     * result, or for a void method its first argument after the call.
     */
    private static Object call(JSONObject call, JSONObject results) throws Exception {
        String signature = call.getString("call");
        String name = signature.substring(0, signature.indexOf('('));
        Class<?> type = Class.forName(name.substring(0, name.lastIndexOf('.')));
        String[] typeNames = signature.substring(signature.indexOf('(') + 1, signature.length() - 1).split(",");
        Class<?>[] types = new Class<?>[typeNames.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = "int".equals(typeNames[i]) ? int.class : Class.forName(typeNames[i]);
        }
        Method method = type.getMethod(name.substring(name.lastIndexOf('.') + 1), types);
        JSONArray args = call.getJSONArray("args");
        Object[] values = new Object[types.length];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            arg = arg instanceof String && ((String) arg).startsWith("$.") ? JSONPath.eval(results, (String) arg) : arg;
            values[i] = value(arg, method.getGenericParameterTypes()[i]);
        }
        String user = RequestContext.get().getUserId();
        RequestContext.get().setUserId(call.getString("userId") != null ? call.getString("userId") : user);
        try {
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance(), values);
            return method.getReturnType() == void.class ? values[0] : result;
        } finally {
            RequestContext.get().setUserId(user);
        }
    }

    /** The arg as the type; an object of a class built from one value (an event from its form parameter) is built from the arg. */
    private static Object value(Object arg, Type type) throws Exception {
        if (arg instanceof JSONObject && type instanceof Class && !Map.class.isAssignableFrom((Class<?>) type)
                && ((Class<?>) type).getConstructors().length == 1 && ((Class<?>) type).getConstructors()[0].getParameterCount() == 1) {
            Constructor<?> constructor = ((Class<?>) type).getConstructors()[0];
            return constructor.newInstance(value(arg, constructor.getGenericParameterTypes()[0]));
        }
        return TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance());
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
