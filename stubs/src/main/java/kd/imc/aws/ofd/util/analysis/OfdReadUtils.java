/* Stand-in for the OFD module of the invoice cloud client (not part of this project): reads the invoice data an OFD file carries. */
package kd.imc.aws.ofd.util.analysis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONObject;

/**
 * An OFD file is a zip. The invoice data sits in the document's custom data (OFD.xml, DocInfo/
 * CustomDatas, by Chinese or English name) and in its custom tags (Document.xml names
 * Tags/CustomTags.xml, which names the tag file; each tag element points with ObjectRef to text
 * objects of the pages, whose TextCode holds the value).
 */
public class OfdReadUtils {

    /** Field of the invoice for each custom data name or tag name. */
    private static final Map<String, String> FIELDS = new HashMap<>();

    private static final String[] AMOUNT_FIELDS = {"invoiceAmount", "totalTaxAmount", "totalAmount"};

    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D*(\\d{1,2})\\D*(\\d{1,2})");

    static {
        field("invoiceCode", "InvoiceCode", "发票代码");
        field("invoiceNo", "InvoiceNo", "发票号码");
        field("invoiceDate", "IssueDate", "开票日期", "开具日期");
        field("checkCode", "InvoiceCheckCode", "校验码");
        field("machineNo", "MachineNo", "机器编号");
        field("buyerName", "BuyerName", "购买方名称");
        field("buyerTaxNo", "BuyerTaxID", "购买方纳税人识别号", "购买方统一社会信用代码/纳税人识别号");
        field("salerName", "SellerName", "销售方名称");
        field("salerTaxNo", "SellerTaxID", "销售方纳税人识别号", "销售方统一社会信用代码/纳税人识别号");
        field("invoiceAmount", "TaxExclusiveTotalAmount", "合计金额");
        field("totalTaxAmount", "TaxTotalAmount", "合计税额");
        field("totalAmount", "TaxInclusiveTotalAmount", "价税合计");
        field("remark", "Note", "备注");
        field("invoiceTypeName", "发票类型");
    }

    /**
     * The invoice in the OFD as {"invoice": {invoiceType (invoice cloud type), invoiceCode,
     * invoiceNo, invoiceDate (yyyy-MM-dd), checkCode, amounts, buyer and seller}}; an empty object
     * when the content is no OFD or holds no invoice number.
     */
    public static JSONObject readData(byte[] ofdByte) {
        JSONObject result = new JSONObject();
        Map<String, byte[]> entries = unzip(ofdByte);
        byte[] ofdXml = entries.get("OFD.xml");
        if (ofdXml == null) {
            return result;
        }
        Map<String, String> values = new LinkedHashMap<>();
        Document ofd = parse(ofdXml);
        if (ofd == null) {
            return result;
        }
        for (Element data : elements(ofd.getDocumentElement(), "CustomData")) {
            put(values, data.getAttribute("Name"), data.getTextContent());
        }
        Map<String, String> texts = new HashMap<>();
        StringBuilder allText = new StringBuilder();
        for (Element docRoot : elements(ofd.getDocumentElement(), "DocRoot")) {
            readDocument(entries, resolve("", docRoot.getTextContent()), values, texts, allText);
        }
        String invoiceNo = values.get("invoiceNo");
        if (invoiceNo == null || invoiceNo.isEmpty()) {
            return result;
        }
        JSONObject invoice = new JSONObject();
        invoice.putAll(values);
        invoice.remove("invoiceTypeName");
        invoice.put("invoiceType", invoiceType(values, allText.toString()));
        result.put("invoice", invoice);
        return result;
    }

    private static void readDocument(Map<String, byte[]> entries, String documentPath, Map<String, String> values,
            Map<String, String> texts, StringBuilder allText) {
        Document document = parse(entries.get(documentPath));
        if (document == null) {
            return;
        }
        String docDir = dirOf(documentPath);
        // Text objects of pages and templates, by ID.
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (!entry.getKey().startsWith(docDir) || !entry.getKey().endsWith(".xml")) {
                continue;
            }
            Document content = parse(entry.getValue());
            if (content == null) {
                continue;
            }
            for (Element textObject : elements(content.getDocumentElement(), "TextObject")) {
                StringBuilder text = new StringBuilder();
                for (Element code : elements(textObject, "TextCode")) {
                    text.append(code.getTextContent());
                }
                texts.put(textObject.getAttribute("ID"), text.toString());
                allText.append(text).append('\n');
            }
        }
        for (Element tagsLoc : elements(document.getDocumentElement(), "CustomTags")) {
            String tagsPath = resolve(docDir, tagsLoc.getTextContent());
            Document tags = parse(entries.get(tagsPath));
            if (tags == null) {
                continue;
            }
            for (Element fileLoc : elements(tags.getDocumentElement(), "FileLoc")) {
                Document tag = parse(entries.get(resolve(dirOf(tagsPath), fileLoc.getTextContent())));
                if (tag != null) {
                    readTags(tag.getDocumentElement(), values, texts);
                }
            }
        }
    }

    /** Each element that holds ObjectRefs gives the joined texts of the referred objects; custom data already read wins. */
    private static void readTags(Element root, Map<String, String> values, Map<String, String> texts) {
        Deque<Element> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            Element element = stack.pop();
            List<Element> children = childElements(element);
            StringBuilder value = new StringBuilder();
            boolean hasRef = false;
            for (Element child : children) {
                if ("ObjectRef".equals(localName(child))) {
                    hasRef = true;
                    String text = texts.get(child.getTextContent().trim());
                    if (text != null) {
                        value.append(text);
                    }
                } else {
                    stack.push(child);
                }
            }
            if (hasRef) {
                putIfAbsent(values, localName(element), value.toString());
            } else if (children.isEmpty()) {
                putIfAbsent(values, localName(element), element.getTextContent());
            }
        }
    }

    /** The invoice cloud type: fully digital (no code, 20-digit number) special 26 / ordinary 27 / toll 32, else electronic special 20 / toll 15 / ordinary 1. */
    private static String invoiceType(Map<String, String> values, String allText) {
        String title = allText + ' ' + values.getOrDefault("invoiceTypeName", "");
        boolean special = title.contains("专用发票");
        boolean toll = title.contains("通行费");
        String code = values.get("invoiceCode");
        String no = values.get("invoiceNo");
        if ((code == null || code.isEmpty()) && no.length() == 20) {
            return special ? "26" : (toll ? "32" : "27");
        }
        return special ? "20" : (toll ? "15" : "1");
    }

    private static void field(String field, String... names) {
        for (String name : names) {
            FIELDS.put(name, field);
        }
    }

    private static void put(Map<String, String> values, String name, String value) {
        String field = FIELDS.get(name == null ? null : name.trim());
        String clean = clean(field, value);
        if (field != null && !clean.isEmpty()) {
            values.put(field, clean);
        }
    }

    private static void putIfAbsent(Map<String, String> values, String name, String value) {
        String field = FIELDS.get(name);
        if (field != null && !values.containsKey(field)) {
            put(values, name, value);
        }
    }

    private static String clean(String field, String value) {
        if (field == null || value == null) {
            return "";
        }
        String text = value.trim();
        for (String amount : AMOUNT_FIELDS) {
            if (amount.equals(field)) {
                return text.replaceAll("[¥￥,\\s]", "");
            }
        }
        if ("invoiceDate".equals(field)) {
            Matcher matcher = DATE.matcher(text);
            if (matcher.find()) {
                return String.format("%s-%02d-%02d", matcher.group(1), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)));
            }
            return text;
        }
        if ("checkCode".equals(field) || "invoiceCode".equals(field) || "invoiceNo".equals(field)) {
            return text.replaceAll("\\s", "");
        }
        return text;
    }

    private static Map<String, byte[]> unzip(byte[] content) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (content == null) {
            return entries;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(resolve("", entry.getName()), readAll(zip));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return new LinkedHashMap<>();
        }
        return entries;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Document parse(byte[] xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return null;
        }
    }

    /** Descendants (any namespace) with the local name. */
    private static List<Element> elements(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static String localName(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    private static String dirOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    /** A location inside the package: "/x" from the root, "x" relative to dir; "." and ".." resolved. */
    private static String resolve(String dir, String loc) {
        String path = loc == null ? "" : loc.trim().replace('\\', '/');
        path = path.startsWith("/") ? path.substring(1) : dir + path;
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }
}
