package kd.imc.rim.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.imc.rim.common.utils.FileUploadUtils;

/** Workbooks the Excel import tests build, and their upload as attachments. */
public final class ExcelBooks {

    private ExcelBooks() {
    }

    /** An xlsx of the sheets given as name and rows (String[][]) pairs; null or "" leaves no cell. */
    public static byte[] xlsx(Object... nameAndRows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int s = 0; s < nameAndRows.length; s += 2) {
                Sheet sheet = workbook.createSheet((String) nameAndRows[s]);
                String[][] rows = (String[][]) nameAndRows[s + 1];
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        if (rows[r][c] != null && !rows[r][c].isEmpty()) {
                            row.createCell(c).setCellValue(rows[r][c]);
                        }
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /** Stores the content as an attachment; its url. */
    public static String store(String name, byte[] content) {
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("test") + name, name, new ByteArrayInputStream(content));
    }
}
