/*
 * run copies the caller's context onto the worker thread, then doTask publishes a running status
 * under a fresh file id and loops over pages from TaxInvoiceParseHelper until none is left. Within
 * a page, parse errors become result rows, detail rows are grouped by getUniqueKey, and toInvoice
 * merges each invoice row with its group into a standard invoice that ExcelInvoiceSaveService
 * stores. Every outcome becomes one row of a single result sheet. At the end the workbook goes to
 * the temporary file cache, and the status is rewritten with its url and final state.
 */
package kd.imc.rim.common.invoice.collector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;
import kd.imc.rim.common.helper.TaxInvoiceParseHelper;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.model.RowValue;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imports the rows of a tax-bureau Excel that TaxInvoiceParseHelper.parseTaxFile staged in
 * rim_import_temp: page by page, each invoice with its detail rows is saved, its staged rows are
 * removed, and a result workbook (code, number, result) is published with the import status under
 * the same cache keys as InvoiceExcelImportTask.
 */
public class TaxInvoiceExcelImportTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceExcelImportTask.class);

    /** Detail codes that make a detail row a goods line; other detail rows complete the invoice head. */
    private static final String[] ITEM_CODES = { "goodsName", "detailAmount", "taxAmount", "num", "unitPrice" };

    /**
     * Context of the caller's thread; run copies it onto the worker thread before doTask calls
     * RequestContext.get().
     */
    private final RequestContext rc;
    private final String batchNo;
    /**
     * Only "import_hgjk_full" changes behaviour: it gives every row the HGJKS type, whatever its
     * type column says.
     */
    private final String itemKey;
    private final String fileName;

    public TaxInvoiceExcelImportTask(RequestContext rc, String batchNo, String itemKey, String fileName) {
        this.rc = rc;
        this.batchNo = batchNo;
        this.itemKey = itemKey;
        this.fileName = fileName;
    }

    /** The key rows of one invoice share: the electronic number, else code and number. */
    public static String getUniqueKey(JSONObject row) {
        // A row with a non-blank electronic number matches on that number alone; when it is blank
        // or only spaces, code and number decide the key.
        String eleInvoiceNo = StringUtils.trimToEmpty(row.getString("eleInvoiceNo"));
        if (StringUtils.isNotEmpty(eleInvoiceNo)) {
            return eleInvoiceNo;
        }
        return CommonUtils.getInvoiceCodeNoGroup(row.getString("invoiceCode"), row.getString("invoiceNo"));
    }

    /** Bold text on a grey ground, for the title row of a result workbook. */
    public static CellStyle createHeaderStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    @Override
    public void run() {
        // doTask reads the user from RequestContext, so the caller's context must be set on this
        // thread first.
        RequestContext.copyAndSet(rc);
        doTask();
    }

    private void doTask() {
        String fileId = UUID.randomUUID();
        int timeout = CommonUtils.getTempFileMaxTimeout();
        JSONObject status = new JSONObject();
        status.put("file_num", fileId);
        status.put("resolve_status", "1");
        status.put("excel_name", fileName);
        status.put("upload_time", new Date());
        status.put("operate_user", RequestContext.get().getUserId());
        // The new id is appended to the user's list of ids, kept under excelFileIdCacheKey plus
        // the user id; both entries expire after the temp file timeout.
        String fileKey = InvoiceExcelImportTask.excelFileIdCacheKey + RequestContext.get().getUserId();
        String cached = CacheHelper.get(fileKey);
        JSONArray fileIds = cached == null ? new JSONArray() : JSONArray.parseArray(cached);
        fileIds.add(fileId);
        CacheHelper.put(fileKey, fileIds.toJSONString(), timeout);
        // Status "1" is published at once, before any row is read; the final put at the end
        // overwrites it.
        CacheHelper.put(fileId, status.toJSONString(), timeout);

        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("导入结果", "InvoiceExcelImportTask_0", "imc-rim-common"));
            Row header = sheet.createRow(0);
            CellStyle headerStyle = createHeaderStyle(workbook);
            String[] titles = { ResManager.loadKDString("发票代码", "ListFieldNameSevice_3", "imc-rim-common"),
                    ResManager.loadKDString("发票号码", "FpzsMainService_5", "imc-rim-common"),
                    ResManager.loadKDString("导入结果", "InvoiceExcelImportTask_0", "imc-rim-common") };
            for (int i = 0; i < titles.length; i++) {
                Cell cell = header.createCell(i);
                cell.setCellValue(titles[i]);
                cell.setCellStyle(headerStyle);
            }
            // Row 0 holds the titles, so results start at 1; rowNum also tells at the end whether
            // any result was written.
            int rowNum = 1;
            TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
            while (true) {
                Map<String, List<RowValue>> dataMap = new HashMap<>(4);
                Map<String, String> errMap = new LinkedHashMap<>(16);
                // Each call fills dataMap and errMap with one page of staged rows of the batch and
                // returns their keys; an empty key list ends the loop.
                List<String> rowKeys = helper.queryTempData(dataMap, errMap, batchNo);
                if (rowKeys.isEmpty()) {
                    break;
                }
                // Rows that failed parsing go first, with errMap's key in the code column and its
                // message as the result.
                for (Map.Entry<String, String> error : errMap.entrySet()) {
                    writeRow(sheet, rowNum++, error.getKey(), "", error.getValue());
                }
                // Details are grouped before invoices are read so each invoice picks up its lines;
                // a detail whose key matches no invoice row of the page is dropped.
                Map<String, List<JSONObject>> details = new HashMap<>(16);
                for (JSONObject detail : rightRows(dataMap.get("DETAIL"))) {
                    details.computeIfAbsent(getUniqueKey(detail), k -> new ArrayList<>()).add(detail);
                }
                for (JSONObject row : rightRows(dataMap.get("INVOICE"))) {
                    String result;
                    // Starts as the raw row, so a failure inside toInvoice still writes the row's
                    // code and number.
                    JSONObject invoice = row;
                    try {
                        invoice = toInvoice(row, details.get(getUniqueKey(row)));
                        Long type = invoice.getLong("invoiceType");
                        // No type could be mapped from the row, so no save is tried and the row is
                        // reported as failed.
                        if (type == null) {
                            result = ResManager.loadKDString("导入失败：无法识别的发票类型。", "TaxInvoiceExcelImportTask_1", "imc-rim-common");
                        } else {
                            new ExcelInvoiceSaveService(type).save(invoice);
                            result = ResManager.loadKDString("导入成功", "TaxInvoiceExcelImportTask_3", "imc-rim-common");
                        }
                    } catch (RuntimeException e) {
                        // Catching per invoice lets the rest of the page go on; a tax rate that is
                        // not a number (NumberFormatException) also lands here.
                        LOGGER.error("税局excel发票保存失败：" + getUniqueKey(row), e);
                        result = String.format(ResManager.loadKDString("导入失败：%1$s。", "InvoiceExcelImportTask_12", "imc-rim-common"), e.getMessage());
                    }
                    writeRow(sheet, rowNum++, invoice.getString("invoiceCode"), invoice.getString("invoiceNo"), result);
                }
                // The page is deleted whether its invoices saved or failed, since every outcome is
                // already in the workbook.
                helper.deleteTempData(batchNo, rowKeys);
            }
            workbook.write(os);
            String exportFileName = String.format(ResManager.loadKDString("%1$s_导入结果_%2$s", "InvoiceExcelImportTask_60", "imc-rim-common"),
                    DateUtils.format(new Date(), "yyyyMMddHHmmss"), fileName);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(exportFileName, new ByteArrayInputStream(os.toByteArray()), timeout);
            // Status is "2" when any result row exists, even when every row failed, and "3" when
            // the batch had no rows or an exception was caught below.
            status.put("resolve_status", rowNum > 1 ? "2" : "3");
            status.put("url", url);
            status.put("export_file_name", url);
        } catch (Exception e) {
            LOGGER.error("税局excel导入失败：" + batchNo, e);
            status.put("resolve_status", "3");
        }
        // Runs after success and after a caught exception, so in both cases the status no longer
        // reads "1".
        CacheHelper.put(fileId, status.toJSONString(), timeout);
    }

    /** The standard invoice of a staged invoice row and its detail rows. */
    private JSONObject toInvoice(JSONObject row, List<JSONObject> details) {
        // Works on a copy, so the untouched row stays available below for the type, number and
        // status lookups after keys are removed from invoice.
        JSONObject invoice = new JSONObject(new LinkedHashMap<>(row));
        JSONArray items = new JSONArray();
        if (details != null) {
            for (JSONObject detail : details) {
                if (isItem(detail)) {
                    JSONObject item = new JSONObject(new LinkedHashMap<>(detail));
                    // These keys identify the invoice, not the line, so they are kept off each
                    // item.
                    for (String key : new String[] { "xh", "row", "invoiceCode", "invoiceNo", "eleInvoiceNo" }) {
                        item.remove(key);
                    }
                    // Example: " 6 %" trims to "6 %", its number part "6" moves two places left
                    // and becomes "0.06". A rate without % is kept as written.
                    String taxRate = StringUtils.trimToEmpty(item.getString("taxRate"));
                    // the export gives rates as "6%"
                    if (taxRate.endsWith("%")) {
                        item.put("taxRate", new BigDecimal(taxRate.substring(0, taxRate.length() - 1).trim())
                                .movePointLeft(2).toPlainString());
                    }
                    items.add(item);
                } else {
                    // A non-goods detail row only fills keys the invoice row lacks; when several
                    // such rows supply the same key, the first one wins.
                    detail.forEach(invoice::putIfAbsent);
                }
            }
        }
        if (!items.isEmpty()) {
            invoice.put("items", items);
        }
        String eleInvoiceNo = StringUtils.trimToEmpty(row.getString("eleInvoiceNo"));
        // The type comes from the type column, the code and the number; when the number is blank,
        // the electronic number stands in for it.
        String awsType = "import_hgjk_full".equals(itemKey) ? InputInvoiceTypeEnum.HGJKS.getAwsType()
                : TaxExcelImportConstant.getInvoiceType(row.getString("invoiceType"),
                        StringUtils.trimToEmpty(row.getString("invoiceCode")),
                        StringUtils.isNotEmpty(row.getString("invoiceNo")) ? row.getString("invoiceNo").trim() : eleInvoiceNo);
        // An electronic type takes the electronic number as its invoice number and gets an empty
        // code; any other type keeps its code and number and carries the electronic number as
        // electronicNo.
        if (InputInvoiceTypeEnum.isEleByAwsType(awsType) && StringUtils.isNotEmpty(eleInvoiceNo)) {
            invoice.put("invoiceCode", "");
            invoice.put("invoiceNo", eleInvoiceNo);
        } else if (StringUtils.isNotEmpty(eleInvoiceNo)) {
            invoice.put("electronicNo", eleInvoiceNo);
        }
        invoice.remove("eleInvoiceNo");
        invoice.remove("xh");
        invoice.remove("row");
        // doTask reads this value back; a null there skips the save.
        invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
        invoice.put("invoiceStatus", TaxExcelImportConstant.getInvoiceStatus(row.getString("invoiceStatus")));
        // Customs rows may carry only totalTaxAmount, since the customs export maps 税款金额 there, so
        // that value stands in for the missing total.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(awsType) && StringUtils.isEmpty(invoice.getString("totalAmount"))) {
            invoice.put("totalAmount", invoice.get("totalTaxAmount"));
        }
        invoice.put("collect_type", CollectTypeEnum.TAX_EXCEL_IMPORT.getCode());
        return invoice;
    }

    private static boolean isItem(JSONObject detail) {
        for (String code : ITEM_CODES) {
            if (StringUtils.isNotEmpty(detail.getString(code))) {
                return true;
            }
        }
        return false;
    }

    /** The rows that passed the parse checks (getRightJson may leave empty slots at the end). */
    private static List<JSONObject> rightRows(List<RowValue> rows) {
        List<JSONObject> right = new ArrayList<>();
        // Null or empty input gives an empty list, so a page without invoices or without details
        // is skipped.
        if (rows == null || rows.isEmpty()) {
            return right;
        }
        for (JSONObject json : ExcelInvoiceImportUtil.getRightJson(rows, "")) {
            if (json != null) {
                right.add(json);
            }
        }
        return right;
    }

    private static void writeRow(Sheet sheet, int rowNum, String invoiceCode, String invoiceNo, String result) {
        Row row = sheet.createRow(rowNum);
        row.createCell(0).setCellValue(invoiceCode);
        row.createCell(1).setCellValue(invoiceNo);
        row.createCell(2).setCellValue(result);
    }
}
