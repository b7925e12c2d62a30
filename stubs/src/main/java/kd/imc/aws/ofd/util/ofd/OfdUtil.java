/* Stand-in for the OFD module of the invoice cloud client (not part of this project): OFD to PDF conversion, which is a renderer there; here a one-page PDF that says the document was converted. */
package kd.imc.aws.ofd.util.ofd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.alibaba.fastjson.JSONObject;

import kd.imc.aws.ofd.util.analysis.OfdReadUtils;

public class OfdUtil {

    /**
     * A one-page A4 PDF saying that the OFD was converted, with its size and the invoice number
     * read from it. Content that is no zip (an OFD is one) is refused.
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
                    content.newLineAtOffset(0, -20);
                    content.showText("Invoice no. " + ascii(invoice.getString("invoiceNo")) + ", date "
                            + ascii(invoice.getString("invoiceDate")) + ", total " + ascii(invoice.getString("totalAmount")));
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The standard font has no CJK glyphs: other characters become '?'. */
    private static String ascii(String text) {
        return text == null ? "" : text.replaceAll("[^\\x20-\\x7E]", "?");
    }
}
