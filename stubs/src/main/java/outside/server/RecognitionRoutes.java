/*
 * Stand-in for the recognition services of the invoice cloud (pure recognition, overseas
 * extraction, AI document analysis) and for a sale-list recognition service. Real recognition
 * (OCR) is out of reach here: the routes read the invoice a file carries in plain form instead.
 * A file is read as (1) what the routes were taught for exactly this content (learn), else (2) for
 * a PDF, per page, a text marker "RECOG:{...}" (standard invoice JSON) in the page's text, or the
 * lines field: "value" (a JSON string) that the OFD converter writes; (3) for any other file
 * (an image), a marker "RECOG:{...}" somewhere in its bytes (e.g. after the image data).
 */
package outside.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public final class RecognitionRoutes {

    /** Pure recognition: the cloud's event handler path with eventType 35 (other types go to their onEvent handler). */
    public static final String PURE_PATH = "/m3/bill/firmament/img/handle";
    public static final String OVERSEA_PATH = "/ai/knowledge/nlpService/overseaInvoice/extraction";
    public static final String AI_PATH = "/ai/knowledge/nlpService/document/analyze";
    /** The sale-list service (settings rim_recog_check.salelistposturl point here). */
    public static final String SALE_LIST_PATH = "/recognition/salelist";
    public static final String MARKER = "RECOG:";

    private static final String PURE_EVENT = "35";
    private static final Pattern CONVERTED_OFD = Pattern.compile("(?m)^(\\w+): (\".*\")$");
    private static final Map<String, JSONArray> LEARNED = new ConcurrentHashMap<>();
    private static final Map<String, Function<StubRequest, Object>> EVENTS = new ConcurrentHashMap<>();

    private RecognitionRoutes() {
    }

    public static void register() {
        StubServer.route(PURE_PATH, RecognitionRoutes::pure);
        StubServer.route(OVERSEA_PATH, RecognitionRoutes::oversea);
        StubServer.route(AI_PATH, RecognitionRoutes::ai);
        StubServer.route(SALE_LIST_PATH, RecognitionRoutes::saleList);
    }

    /** Hands the event handler path's requests of another eventType (e.g. "40") to the handler. */
    public static void onEvent(String eventType, Function<StubRequest, Object> handler) {
        EVENTS.put(eventType, handler);
    }

    /** Teaches what this exact content shows: the documents (standard invoice JSON), one per page. */
    public static void learn(byte[] content, JSONObject... documents) {
        JSONArray array = new JSONArray();
        for (JSONObject document : documents) {
            array.add(document);
        }
        LEARNED.put(sha256(content), array);
    }

    public static void clear() {
        LEARNED.clear();
    }

    /** {errcode, description, data{recoginitionData: the documents, invoiceType as the cloud's code}}. */
    private static Object pure(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        if (!PURE_EVENT.equals(request.query("eventType"))) {
            Function<StubRequest, Object> handler = EVENTS.get(String.valueOf(request.query("eventType")));
            return handler != null ? handler.apply(request) : StubServer.answer("0404", "unknown eventType " + request.query("eventType"), null);
        }
        StubRequest.Part file = request.part("file");
        if (file == null) {
            return StubServer.answer("0201", "no file part", null);
        }
        JSONArray documents = new JSONArray();
        for (Object document : read(file.data)) {
            JSONObject invoice = copy((JSONObject) document);
            if (invoice.containsKey("invoiceType")) {
                invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType")));
            }
            documents.add(invoice);
        }
        JSONObject data = new JSONObject();
        data.put("recoginitionData", documents);
        return StubServer.answer("0000", "success", data);
    }

    /** [{header{docType, invoiceInfo{...}}, detail{detailOfGoodsOrServices}}] per document; a private deployment is called without a token. */
    private static Object oversea(StubRequest request) {
        if (request.query("access_token") != null && !CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        StubRequest.Part file = request.part("file");
        if (file == null) {
            return StubServer.answer("0201", "no file part", null);
        }
        JSONArray data = new JSONArray();
        for (Object document : read(file.data)) {
            JSONObject invoice = copy((JSONObject) document);
            JSONObject detail = new JSONObject();
            detail.put("detailOfGoodsOrServices", invoice.remove("items"));
            JSONObject header = new JSONObject();
            header.put("docType", invoice.containsKey("docType") ? invoice.remove("docType") : "invoice");
            invoice.remove("invoiceType");
            header.put("invoiceInfo", invoice);
            JSONObject page = new JSONObject();
            page.put("header", header);
            page.put("detail", detail);
            data.add(page);
        }
        return StubServer.answer("0000", "success", data);
    }

    /** [{header{base{docType "invoice", the AI's names}}}] for the first document; an empty data when none. */
    private static Object ai(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        StubRequest.Part file = request.part("file");
        JSONArray documents = file == null ? new JSONArray() : read(file.data);
        JSONArray data = new JSONArray();
        if (!documents.isEmpty()) {
            JSONObject invoice = documents.getJSONObject(0);
            JSONObject base = new JSONObject();
            base.put("docType", "invoice");
            String[][] names = {{"invoiceNo", "invoiceNumber"}, {"invoiceAmount", "totalNetAmount"},
                    {"buyerName", "billToName"}, {"totalAmount", "totalAmount"}, {"totalTaxAmount", "totalTaxAmount"},
                    {"salerName", "billFromName"}, {"buyerTaxNo", "billToTaxIdentificationNumber"},
                    {"salerTaxNo", "billFromTaxIdentificationNumber"}, {"invoiceDate", "invoiceDate"}};
            for (String[] name : names) {
                if (invoice.get(name[0]) != null) {
                    base.put(name[1], invoice.get(name[0]));
                }
            }
            JSONObject header = new JSONObject();
            header.put("base", base);
            JSONObject page = new JSONObject();
            page.put("header", header);
            data.add(page);
        }
        return StubServer.answer("0000", "success", data);
    }

    /** [{invoiceCode, invoiceNo, pageNum}] for the documents that carry a pageNum. */
    private static Object saleList(StubRequest request) {
        StubRequest.Part file = request.part("file");
        JSONArray data = new JSONArray();
        for (Object document : file == null ? new JSONArray() : read(file.data)) {
            JSONObject page = (JSONObject) document;
            if (page.getString("pageNum") != null) {
                JSONObject saleList = new JSONObject();
                saleList.put("invoiceCode", page.get("invoiceCode"));
                saleList.put("invoiceNo", page.get("invoiceNo"));
                saleList.put("pageNum", page.get("pageNum"));
                data.add(saleList);
            }
        }
        return StubServer.answer("0000", "success", data);
    }

    /** The documents the content shows, one per page (see the class comment). */
    static JSONArray read(byte[] content) {
        JSONArray learned = LEARNED.get(sha256(content));
        if (learned != null) {
            return learned;
        }
        JSONArray documents = new JSONArray();
        if (content.length > 4 && new String(content, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            try (PDDocument document = PDDocument.load(content)) {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int page = 1; page <= document.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    String text = stripper.getText(document);
                    JSONObject marked = marker(text);
                    if (marked == null) {
                        Matcher converted = CONVERTED_OFD.matcher(text);
                        while (converted.find()) {
                            marked = marked == null ? new JSONObject() : marked;
                            marked.put(converted.group(1), JSON.parse(converted.group(2)));
                        }
                    }
                    if (marked != null) {
                        documents.add(marked);
                    }
                }
            } catch (IOException e) {
                return documents;
            }
            return documents;
        }
        JSONObject marked = marker(new String(content, StandardCharsets.UTF_8));
        if (marked != null) {
            documents.add(marked);
        }
        return documents;
    }

    /** The JSON object after the marker (braces balanced outside strings), or null. */
    private static JSONObject marker(String text) {
        int at = text.indexOf(MARKER);
        if (at < 0) {
            return null;
        }
        int start = text.indexOf('{', at);
        int depth = 0;
        boolean inString = false;
        for (int i = start; start >= 0 && i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return JSON.parseObject(text.substring(start, i + 1).replaceAll("[\\r\\n]", ""));
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject document) {
        return JSON.parseObject(document.toJSONString());
    }

    private static String sha256(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
