package kd.imc.rim.common.invoice.file;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Conversion of files for display: the snapshot image of a PDF.
 */
public class FileConvertService {

    /**
     * Renders the first page of the PDF as a JPG (at the split resolution of
     * {@link ItextPdfUtils#getSplitPdfDpi()}) and stores it at imageUrl (a new file when empty).
     * Returns the stored url, "" when it could not be stored.
     */
    public String pdf2imageByte(byte[] pdfByte, String imageUrl) throws IOException {
        if (pdfByte == null || pdfByte.length == 0) {
            throw new IOException("no pdf content");
        }
        byte[] imageByte;
        try (PDDocument document = PDDocument.load(pdfByte);
                ByteArrayOutputStream imageOs = new ByteArrayOutputStream()) {
            if (document.getNumberOfPages() == 0) {
                throw new IOException("pdf without pages");
            }
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, ItextPdfUtils.getSplitPdfDpi(),
                    ImageType.RGB);
            ImageIO.write(image, "jpg", imageOs);
            imageByte = imageOs.toByteArray();
        }
        return FileConvertUtils.upload(imageByte, null, imageUrl);
    }
}
