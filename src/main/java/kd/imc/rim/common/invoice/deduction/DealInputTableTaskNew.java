/*
 * Runs on a worker thread to import a tax-bureau Excel export (deduction, non-deduction, customs
 * payment, withheld tax or authentication) whose rows were first staged as temporary records under
 * a batch number. doTask loops: it pulls staged rows for batchNo and excelType, turns them into
 * JSON, checks required fields while writing per-row outcomes into a result workbook, saves the
 * passing rows into rim_input_table under a fresh batch number, then deletes the staged rows.
 * Progress is published in the cache under a random file id that is also added to a per-user list:
 * status 1 while running, 2 with a download URL, 3 on failure. handleInputTable reads the rbatchNo
 * field that doTask sets just before calling it, so it must run after that save.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;
import kd.imc.rim.common.helper.TaxInvoiceParseHelper;
import kd.imc.rim.common.invoice.collector.TaxInvoiceExcelImportTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.model.RowValue;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 统计确认、抵扣和不抵扣excel导入
 */
public class DealInputTableTaskNew implements Runnable {

    /**
     * Constructor inputs, fixed for the task's life; rbatchNo is the only field rewritten, once
     * per processed batch.
     */
    private RequestContext rc;
    private String batchNo;
    private String excelType;
    private JSONObject fileParam;
    private String rbatchNo;

    /**
     * Field sets passed to the checker as the required columns for single-sheet deduction imports;
     * the import type picks which one applies.
     */
    private static Set<String> deductCheckSet = Sets.newHashSet("checkFlag", "invoiceDate", "invoiceAmount",
            "totalTaxAmount", "effectiveTaxAmount", "buyerTaxNo", "invoiceType");

    private static Set<String> hgjkDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceNo", "invoiceDate",
            "totalAmount", "effectiveTaxAmount");

    private static Set<String> dkdjDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceNo", "invoiceDate",
            "salerTaxNo", "salerName", "totalTaxAmount", "invoiceAmount", "effectiveTaxAmount");

    private static Set<String> notDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceDate", "salerName",
            "salerTaxNo", "invoiceAmount", "totalTaxAmount", "effectiveTaxAmount", "invoiceType");

    // 第一个sheet字段，通用发票
    private static Set<String> mustFirstSheetSet = Sets.newHashSet("invoiceDate", "invoiceAmount", "totalTaxAmount",
            "invoiceType");
    // 第二个sheet字段，海关
    private static Set<String> mustSecondSheetSet = Sets.newHashSet("invoiceNo", "invoiceDate", "totalTaxAmount");
    // 第三个sheet字段，代扣代缴
    private static Set<String> mustThirdSheetSet = Sets.newHashSet("invoiceNo", "invoiceDate", "salerTaxNo");

    /**
     * rbatchNo is not set here; it stays null until the first batch passes the checks.
     */
    public DealInputTableTaskNew(RequestContext rc, String batchNo, String excelType, JSONObject fileParam) {
        this.rc = rc;
        this.batchNo = batchNo;
        this.excelType = excelType;
        this.fileParam = fileParam;
    }

    private static Log logger = LogFactory.getLog(DealInputTableTaskNew.class);

    @Override
    public void run() {
        // Sets the submitting request's context on this thread so that RequestContext.get() in
        // doTask returns that user.
        RequestContext.copyAndSet(rc);
        doTask();
    }

    private void doTask() {
        ByteArrayOutputStream os = null;
        InputStream fin = null;
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(
                ResManager.loadKDString("导入发票信息", "ExcelInvoiceImportUtil_11", "imc-rim-common"));
        JSONObject excelImportResult = new JSONObject();
        String fileId = UUID.randomUUID();
        long startTime = System.currentTimeMillis();
        // One timeout serves every cache entry and the result file URL, so the status record, the
        // per-user id list and the download expire together.
        int timeout = CommonUtils.getTempFileMaxTimeout();
        try {
            // 初始状态
            excelImportResult.put("file_num", fileId);
            excelImportResult.put("resolve_status", "1");
            excelImportResult.put("excel_name", fileParam.getString("fileName"));
            excelImportResult.put("upload_time", new Date());
            excelImportResult.put("operate_user", RequestContext.get().getUserId());
            // Keeps a JSON array of this user's import file ids under a per-user key, so every
            // import the user starts can be listed from the cache.
            String fileKey = "excel_file_id" + RequestContext.get().getUserId();
            String cache = CacheHelper.get(fileKey);
            JSONArray fileIds;
            if (cache == null) {
                fileIds = new JSONArray();
            } else {
                fileIds = JSONArray.parseArray(cache);
            }
            // The id is a fresh UUID, so the contains check only stops a duplicate if a cached
            // list already holds that id.
            if (!fileIds.contains(fileId)) {
                fileIds.add(fileId);
                CacheHelper.put(fileKey, fileIds.toJSONString(), timeout);
            }
            // Writes status 1 before any parsing, so a reader polling fileId sees the import as in
            // progress.
            CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);

            //创建表头样式(标题栏)
            Row headerRow = sheet.createRow(0);
            CellStyle headerStyle = TaxInvoiceExcelImportTask.createHeaderStyle(workbook);
            Cell cell = headerRow.createCell(0);
            cell.setCellValue(ResManager.loadKDString("发票代码", "ListFieldNameSevice_3", "imc-rim-common"));
            cell.setCellStyle(headerStyle);
            cell = headerRow.createCell(1);
            cell.setCellValue(ResManager.loadKDString("发票号码", "FpzsMainService_5", "imc-rim-common"));
            cell.setCellStyle(headerStyle);
            cell = headerRow.createCell(2);
            cell.setCellValue(ResManager.loadKDString("导入结果", "InvoiceExcelImportTask_0", "imc-rim-common"));
            cell.setCellStyle(headerStyle);
            // pageNo is never advanced, so each handleInputTable call reads the first pageSize
            // saved rows of the current rbatchNo.
            int pageNo = 1;
            // Page size is read from configuration key input_table_handle_size, with 1000 as the
            // fallback value.
            int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "input_table_handle_size");
            // Running row counter starting at 1, advanced by each batch's row-key count: after
            // batches of 1000 and 400 rows it is 1401. It is the last argument to checkInvoiceNew.
            int totalNum = 1;
            // The loop only ends when no staged rows remain, so each pass must delete the rows it
            // read; otherwise the same rows come back forever.
            while (true) {
                TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
                Set<String> checkFiledSet = null;
                Map<String, List<RowValue>> map = new HashMap<>(4);
                Map<String, String> errMap = new LinkedHashMap<>(32);
                // The helper fills map with rows grouped by sheet kind and returns the row keys it
                // read; those keys are what gets deleted at the end of the pass.
                List<String> rowKeyList = helper.queryTempDataDecord(map, errMap, batchNo, excelType);
                if (rowKeyList == null || rowKeyList.isEmpty()) {
                    break;
                }
                List<RowValue> invoiceList = null;
                List<RowValue> customsList = null;
                List<RowValue> withholdremitList = null;
                // The excelType chooses which group in map is read; authentication imports use
                // three groups, and every other listed type uses one. An unlisted type leaves all
                // three lists null.
                if ("import_deduct_excel".equals(excelType)
                        || "import_not_deduct_excel".equals(excelType)) {
                    invoiceList = map.get("deduct");
                } else if ("import_hkjk_deduct".equals(excelType)
                        || "import_hkjk_not_deduct".equals(excelType)) {
                    invoiceList = map.get("hkjk_deduct");
                } else if ("import_dkdj_deduct".equals(excelType)
                        || "import_dkdj_not_deduct".equals(excelType)) {
                    invoiceList = map.get("dkdj_deduct");
                } else if ("import_authenticate_excel".equals(excelType)) {
                    invoiceList = map.get("auth");
                    customsList = map.get("customs");
                    withholdremitList = map.get("withholdremit");
                }
                JSONObject[] invoiceArray = null;
                if (invoiceList != null && !invoiceList.isEmpty()) {
                    invoiceArray = ExcelInvoiceImportUtil.getRightJson(invoiceList, "");
                }
                JSONObject[] customsInvoiceArray = null;
                if (customsList != null && !customsList.isEmpty()) {
                    customsInvoiceArray = ExcelInvoiceImportUtil.getRightJson(customsList, "");
                }
                JSONObject[] withHoldRemitInvoiceArray = null;
                if (withholdremitList != null && !withholdremitList.isEmpty()) {
                    withHoldRemitInvoiceArray = ExcelInvoiceImportUtil.getRightJson(withholdremitList, "");
                }
                Map<Integer, JSONObject[]> checkDataParam = new HashMap<>();
                Map<Integer, Set<String>> checkFieldMap = new HashMap<>();
                // For deduct-type imports the invoice array goes in under key 0 even when it is
                // null, and the field set stays null for an excelType the inner branches do not
                // list.
                if (TaxExcelImportConstant.isDeductTaxExcelImport(excelType)) {
                    if ("import_deduct_excel".equals(excelType)) {
                        checkFiledSet = deductCheckSet;
                    } else if ("import_not_deduct_excel".equals(excelType)) {
                        checkFiledSet = notDeductCheckSet;
                    } else if ("import_hkjk_deduct".equals(excelType)
                            || "import_hkjk_not_deduct".equals(excelType)) {
                        // 海关缴款书抵扣
                        checkFiledSet = hgjkDeductCheckSet;
                    } else if ("import_dkdj_deduct".equals(excelType)
                            || "import_dkdj_not_deduct".equals(excelType)) {
                        // 代扣代缴抵扣
                        checkFiledSet = dkdjDeductCheckSet;
                    }
                    checkDataParam.put(0, invoiceArray);
                    checkFieldMap.put(0, checkFiledSet);
                } else if ("import_authenticate_excel".equals(excelType)) {
                    if (!ObjectUtils.isEmpty(invoiceArray)) {
                        checkDataParam.put(0, invoiceArray);
                        checkFieldMap.put(0, mustFirstSheetSet);
                    }
                    if (!ObjectUtils.isEmpty(customsInvoiceArray)) {
                        checkDataParam.put(1, customsInvoiceArray);
                        checkFieldMap.put(1, mustSecondSheetSet);
                    }
                    if (!ObjectUtils.isEmpty(withHoldRemitInvoiceArray)) {
                        checkDataParam.put(2, withHoldRemitInvoiceArray);
                        checkFieldMap.put(2, mustThirdSheetSet);
                    }
                }
                // The returned array holds only the rows that passed the checks, and it replaces
                // invoiceArray, so everything after this works on valid rows only.
                invoiceArray = ExcelInvoiceImportUtil.checkInvoiceNew(sheet, fileParam, checkFieldMap, 0, checkDataParam,
                        totalNum);
                if (invoiceArray.length == 0) {
                    // 本批数据均未通过校验，仍需清理临时数据，避免重复读取
                    totalNum += rowKeyList.size();
                    helper.deleteTempData(batchNo, rowKeyList);
                    continue;
                }
                // The buyer tax number of the first valid row is used for the whole batch when
                // saving to the input table.
                String buyerTaxNo = invoiceArray[0].getString("buyerTaxNo");
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(invoiceArray));
                Long orgId = (Long) fileParam.get("orgId");

                // A new batch number per pass isolates this batch's saved rows, so
                // handleInputTable queries only what was just saved.
                rbatchNo = UUID.randomUUID();
                DeductionUtils.saveInvoiceToInputTable(jsonArray, orgId, buyerTaxNo, rbatchNo,
                        CollectTypeEnum.TAX_EXCEL_IMPORT.getName(), CollectTypeEnum.TAX_EXCEL_IMPORT.getCode(), "1");
                // Its return value, the number of ids handled, is not used here.
                handleInputTable(pageNo, pageSize);
                // The counter and the temp-data deletion happen only after the save and handling
                // succeed; an exception skips both, leaving those rows staged.
                totalNum += rowKeyList.size();
                helper.deleteTempData(batchNo, rowKeyList);
            }
            // Reached only when the staging area is empty; the result workbook then holds the
            // outcome rows of every batch.
            byte[] bytes = null;
            os = new ByteArrayOutputStream();
            workbook.write(os);
            bytes = os.toByteArray();
            // File name pattern: a yyyyMMddHHmmss timestamp, a localized result label, then the
            // uploaded file name, e.g. 20240101120000_导入结果_x.xlsx.
            String exportFileName = String.format(
                    ResManager.loadKDString("%1$s_导入结果_%2$s", "InvoiceExcelImportTask_60",
                            "imc-rim-common"),
                    DateUtils.format(new Date(), "yyyyMMddHHmmss"), fileParam.getString("fileName"));
            fin = new ByteArrayInputStream(bytes);
            // The URL goes into both url and export_file_name, and status 2 is written last, so a
            // reader seeing 2 can rely on the URL being present.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, timeout);
            excelImportResult.put("resolve_status", "2");
            excelImportResult.put("url", url);
            excelImportResult.put("export_file_name", url);
            CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);
            logger.info("统计确认、抵扣和不抵扣导入，字段校验，耗时: {}", (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            excelImportResult.put("resolve_status", "3");
            CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);
            throw new MsgException(e, String.format(ResManager.loadKDString(
                    "导入的数据格式有误，请使用税局下载的excel导入：%1$s。", "ExcelInvoiceImportUtil_1", "imc-rim-common"),
                    e.getMessage()));
        } finally {
            // The streams and workbook are closed whether the import succeeded or failed; fin and
            // os may still be null here.
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(workbook);
        }
    }

    /**
     * Loads the ids of rim_input_table rows saved under the current rbatchNo, one page at a time,
     * and passes them to DeductionUtils.handleInputTable; returns how many ids it found.
     */
    private int handleInputTable(int pageNo, int pageSize) {
        QFilter filter = new QFilter("batch_no", "=", rbatchNo);
        ORM orm = ORM.create();
        DataSet ds = null;
        List<Long> ids = Lists.newArrayList();
        try {
            // Zero-based row offset: pageNo 1 with pageSize 1000 gives 0, and pageNo 2 would give
            // 1000.
            int from = (pageNo - 1) * pageSize;
            // Ordered by id so that the offset and page size select a stable slice of the batch.
            ds = orm.queryDataSet("kd.imc.rim.common.invoice.deduction.DealInputTableTask", "rim_input_table", "id",
                    filter.toArray(), "id", from, pageSize);
            while (ds.hasNext()) {
                kd.bos.algo.Row row = ds.next();
                ids.add(row.getLong("id"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // An empty page, such as a batch number with no saved rows, skips the deduction handling
        // call.
        if (CollectionUtils.isNotEmpty(ids)) {
            DeductionUtils.handleInputTable(ids.toArray());
        }
        return ids.size();
    }
}
