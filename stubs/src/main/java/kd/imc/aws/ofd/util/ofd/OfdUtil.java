/* Stand-in for the OFD module of the invoice cloud client (not part of this project): OFD to PDF conversion, which is a renderer there; here a one-page PDF that says the document was converted and shows the invoice fields it carries. */
package kd.imc.aws.ofd.util.ofd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.imc.aws.ofd.util.analysis.OfdReadUtils;

public class OfdUtil {

    /**
     * A one-page A4 PDF saying that the OFD was converted, with its size and, one line each, the
     * invoice fields read from it as name: "value" (a JSON string; the standard font has no CJK
     * glyphs, so other characters are written as JSON escapes). The invoice type is the invoice
     * cloud's code, not a field the invoice shows, and is left out. Content that is no zip (an OFD
     * is one) is refused.
     */
    public static byte[] convertToPdfNew(byte[] ofdByte) throws IOException {
        if (ofdByte == null || ofdByte.length < 4 || ofdByte[0] != 'P' || ofdByte[1] != 'K') {
            throw new IOException("not an OFD file");
        }
        JSONObject invoice = OfdReadUtils.readData(ofdByte).getJSONObject("invoice");
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 14);
                content.newLineAtOffset(72, 770);
                content.showText("Converted from OFD (" + ofdByte.length + " bytes)");
                if (invoice != null) {
                    invoice.remove("invoiceType");
                    for (String field : invoice.keySet()) {
                        content.newLineAtOffset(0, -20);
                        content.showText(field + ": " + JSON.toJSONString(invoice.getString(field), SerializerFeature.BrowserCompatible));
                    }
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
