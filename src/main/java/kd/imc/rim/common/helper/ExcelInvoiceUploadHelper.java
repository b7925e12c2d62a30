/*
 * Turns uploaded invoice Excel workbooks into invoice records in the invoice pool and reports
 * progress to an optional IRecognitionListener. getResolveResult reads the first cell of the first
 * sheet to pick a path. A check template is resolved on the calling thread by
 * resolveExcelCheckModel, which verifies each row through SimplyCheckService and saves it, or
 * saves non-VAT sheets through ExcelInvoiceSaveService. A full-pool template is parsed sheet by
 * sheet on the shared excelThreadPool and handed to a background InvoiceExcelImportTask.
 * recognitionFpzsExcel reuses the synchronous path for files in the attachment store, while
 * getResolveTaxExcelResult parses a tax-bureau file into a batch keyed by the MD5 of its URL and
 * imports that batch in the background.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceExcelImportTask;
import kd.imc.rim.common.invoice.collector.TaxInvoiceExcelImportTask;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognition.impl.ExcelResolveTask;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Holds only static members, so every caller shares the one thread pool and collect service
 * declared below; there is no per-instance state.
 */
public class ExcelInvoiceUploadHelper {

    private static Log logger = LogFactory.getLog(ExcelInvoiceUploadHelper.class);
    /**
     * Fixed pool of 12 workers shared by every upload; each full-pool sheet becomes one
     * ExcelResolveTask here, so sheets from concurrent uploads queue for the same 12 threads.
     */
    private static ThreadPool excelThreadPool = ThreadPools.newFixedThreadPool("excelResolveThread", 12);
    /**
     * One shared service instance saves verified check-template invoices and sets ticket-change
     * flags on air and train rows, whichever request thread is running.
     */
    private static InvoiceCollectService invoiceCollectService = new InvoiceCollectService();


    /**
     * Returns {successData, failData}. For a check template these hold the verified rows. For a
     * full-pool upload both are empty because the work continues in the background, and a
     * tipDescription is written into paramResult instead. The input stream is closed in finally on
     * every path.
     */
    public static JSONObject getResolveResult(InputStream fileInputStream, JSONObject fileParam, IRecognitionListener recognitionListener,
                                              JSONObject paramResult) {
        // A replacement object lets the later tipDescription put succeed, but it is local, so only
        // a caller that passed its own object sees the tip.
        if (paramResult == null) {
            paramResult = new JSONObject();
        }
        Boolean isAdmin = fileParam.getBoolean("isAdmin");
        String fileName = fileParam.getString("fileName");
        String fileUrl = fileParam.getString("fileUrl");
        JSONArray checkParamList = new JSONArray();
        Workbook workbook = null;
        // Marks that the listener has already received its closing result, so the finally block
        // does not send a second one.
        Boolean closeFlag = Boolean.FALSE;
        try {
            // WorkbookFactory picks the xls or xlsx reader from the stream content, so both
            // formats reach the same code below.
            workbook = WorkbookFactory.create(fileInputStream);
            int excelType = 0;
            if (workbook != null) {
                //获取sheet的数量
                int sheetCounts = workbook.getNumberOfSheets();
                Sheet firstSheet = workbook.getSheetAt(0);
                if (firstSheet == null) {
                    throw new MsgException("0001", ResManager.loadKDString("导入的数据格式有误(sheet信息为空)，请按照下载的excel模板填写", "ExcelInvoiceUploadHelper_0", "imc-rim-common", new Object[0]));
                }
                Row firstRow = firstSheet.getRow(0);
                if (firstRow == null || firstRow.getCell(0) == null) {
                    throw new MsgException("0001", String.format(ResManager.loadKDString("导入的数据格式有误（%1$s的首行信息为空），请按照下载的excel模板填写", "ExcelInvoiceUploadHelper_1", "imc-rim-common", new Object[0]), firstSheet));
                }
                // The template type comes only from this text cell. A full-pool sheet stores
                // '#'-separated parameters in it, while a check template has just a column header.
                String tableParamStr = firstRow.getCell(0).getStringCellValue();
                // Example: "x#y#general" splits into three parts, giving type 2; a single header
                // containing 发票代码 gives type 1; any other single part is rejected.
                String[] tableParams = tableParamStr.split("#");
                if (tableParams.length >= 2) {
                    excelType = 2;
                } else if (tableParams.length == 1 && tableParams[0].trim().contains("发票代码")) {
                    excelType = 1;
                } else {
                    throw new MsgException("0001", ResManager.loadKDString("导入的数据格式有误（无法根据首行参数内容解析Excel文件），请按照下载的Excel模板填写。", "ExcelInvoiceUploadHelper_2", "imc-rim-common", new Object[0]));
                }
                logger.info("excel模板类型:" + excelType);
                String source = paramResult.getString("source");
                // An upload whose source is "full_pool" must use the '#'-parameter template; a
                // check template sent there is rejected before any row is read.
                if (paramResult != null && excelType != 2 && "full_pool".equals(source)) {
                    throw new MsgException("0001", ResManager.loadKDString("引入模板错误，请在“引入发票”下载正确的模板。", "ExcelInvoiceUploadHelper_3", "imc-rim-common", new Object[0]));
                }
                if (excelType == 1) {
                    // All sheets are verified and saved synchronously. closeFlag is set because
                    // resolveExcelCheckModel already streams per-row progress, so the empty
                    // closing result must not follow it.
                    JSONObject recognitionResultData = resolveExcelCheckModel(checkParamList, workbook, fileParam, recognitionListener);
                    logger.info("查验模板查验结果:" + recognitionResultData.getJSONArray("successData"));
                    closeFlag = Boolean.TRUE;
                    return recognitionResultData;
                }
                if (excelType == 2 && isAdmin) {
                    // Sized for every sheet but the demo one; with a single sheet the capacity is
                    // 0, which ArrayList accepts.
                    List<Future<JSONObject>> futureList = new ArrayList<>(sheetCounts - 1); // demo发票数据不需要解析和处理
                    Map<String, Integer> sheetIndexMap = new HashMap<>(sheetCounts); // 记录sheet页到发票类型的对应关系
                    // A sheet is parsed only if its title has at least three '#' parts and the
                    // third is not "demo". The third part maps to the sheet index in
                    // sheetIndexMap, so if two sheets share it the later index overwrites the
                    // earlier one, while both futures stay in the list.
                    for (int i = 0; i < sheetCounts; i++) {
                        Sheet sheet = workbook.getSheetAt(i);
                        Row tableRow = sheet.getRow(0);
                        String entityNameStr = tableRow == null ? null : getStringValueFromCell(tableRow.getCell(0));
                        if (entityNameStr == null || entityNameStr.split("#").length < 3 || "demo".equals(entityNameStr.split("#")[2].trim())) {
                            continue;
                        }
                        sheetIndexMap.put(entityNameStr.split("#")[2].trim(), i);
                        ExcelResolveTask task = new ExcelResolveTask(sheet);
                        Future<JSONObject> future = excelThreadPool.submit(task);
                        futureList.add(future);
                    }
                    // A status of "1" means an earlier Excel import is still running, and this one
                    // is refused with a wait message.
                    String excelImportStatus = InvoiceExcelImportTask.getExcelImportStatus();
                    if ("1".equals(excelImportStatus)) {
                        throw new MsgException(ResManager.loadKDString(
                                "当前还有发票尚未引入完成，请您耐心等候，所有发票引入完成后可再次引入。",
                                "ExcelInvoiceUploadHelper_4", "imc-rim-common", new Object[0]));
                    }
                    // The request context is captured here because the import task runs on another
                    // thread. It receives the parse futures, the open workbook and the sheet map,
                    // and consumes the parse results itself.
                    InvoiceExcelImportTask invoiceExcelImportTask = new InvoiceExcelImportTask(RequestContext.get(), futureList, fileName, fileUrl, workbook, sheetIndexMap);
                    ThreadPools.executeOnce("invoice_excel_import_task", invoiceExcelImportTask);
                    // The listener is told right away that this file is done (index 1 of 1),
                    // because progress for the background import is viewed through the separate
                    // import-result page.
                    closeModule(recognitionListener, fileUrl, fileName);
                    closeFlag = Boolean.TRUE;
                }
                // A non-admin full-pool upload is refused; finally still sends the closing result
                // to the listener.
                if (excelType == 2 && !isAdmin) {
                    throw new MsgException(ResManager.loadKDString("只有管理员才有权限执行全票池的引入操作。", "ExcelInvoiceUploadHelper_5", "imc-rim-common", new Object[0]));
                }
                // Reached only after a background import was started: type 1 returned earlier and
                // a non-admin type 2 upload threw.
                paramResult.put("tipDescription", ResManager.loadKDString("发票正在处理中，请您耐心等待。您可以点击“查看发票引入结果”查看进度并下载结果。", "ExcelInvoiceUploadHelper_6", "imc-rim-common", new Object[0]));
            }
            // On the background path checkParamList is never filled, so successData is an empty
            // array.
            JSONObject resultData = new JSONObject();
            resultData.put("successData", checkParamList);
            resultData.put("failData", new JSONArray());
            return resultData;
        } catch (IOException e) {
            logger.error("解析excel异常：", e);
            throw new MsgException(e,
                    String.format(ResManager.loadKDString("导入的数据格式有误，请按照下载的excel模板填写：%1$s。","ExcelInvoiceUploadHelper_7", "imc-rim-common", new Object[0]), e.getMessage()));
        } finally {
            // Sends the closing result on error paths too, so a listener waiting for completion is
            // not left hanging.
            if (!closeFlag) {
                closeModule(recognitionListener, fileUrl, fileName);
            }
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Sends one result with size 1, index 1 and no invoices, which a progress-tracking listener
     * reads as 1/1 = finished with nothing recognised.
     */
    private static void closeModule(IRecognitionListener recognitionListener, String fileUrl, String fileName) {
        if (recognitionListener != null) {
            RecognitionListenerResult recognitionListenerResult = new RecognitionListenerResult();
            recognitionListenerResult.setFileUrl(fileUrl);
            recognitionListenerResult.setFileName(fileName);
            recognitionListenerResult.setRecognitionSize(1);
            recognitionListenerResult.setRecognitionIndex(1);
            recognitionListenerResult.setRecognitionInvoice(new JSONArray());
            recognitionListener.handle(recognitionListenerResult);
        }
    }

    /**
     * 解析查验模板及非增值税发票模板，查验或保存后返回成功与失败数据。
     */

    private static JSONObject resolveExcelCheckModel(JSONArray checkParamList, Workbook workbook, JSONObject fileParam, IRecognitionListener recognitionListener) {
        // Works in two passes. The first pass only totals data rows for the progress denominator
        // and enforces the row cap. The second pass verifies or saves each row and reports it.
        // checkParamList is the caller's array and is filled with the parsed check rows as a side
        // effect.
        int sheetCounts = workbook.getNumberOfSheets();
        JSONObject recognitionResult = new JSONObject();
        JSONArray failResultData = new JSONArray();
        JSONArray recognitionResultData = new JSONArray();
        String fileName = fileParam.getString("fileName");
        String fileUrl = fileParam.getString("fileUrl");
        String resource = fileParam.getString("resource");
        String inputResource = fileParam.getString("inputResource");
        int allSumSize = 0;
        for (int sheetIndex = 0; sheetIndex < sheetCounts; sheetIndex++) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            // Counts rows that physically exist, not the last index, so gaps of never-written rows
            // do not count toward the totals.
            int sheetRows = sheet.getPhysicalNumberOfRows();
            if (sheetRows < 2) {
                continue;
            }
            Row firstRow = sheet.getRow(0);
            if (firstRow == null) {
                continue;
            }
            Cell firstCell = firstRow.getCell(0);
            String title = getStringValueFromCell(firstCell);
            // A title with fewer than three '#' parts means a check sheet with one header row; any
            // other title means a non-VAT sheet with four header rows. Example: 51 physical rows
            // add 50 in the first case and 47 in the second.
            if (StringUtils.isEmpty(title) || ArrayUtils.isEmpty(title.split("#")) || title.split("#").length < 3) {

                allSumSize += sheetRows - 1;
            } else {
                allSumSize += sheetRows - 4;
            }
            // The running total covers all sheets, so the file is rejected before any row is
            // verified or saved.
            if (allSumSize > 400) {
                throw new MsgException("0001", ResManager.loadKDString("excel数据内容不能超过200行。", "ExcelInvoiceUploadHelper_8", "imc-rim-common", new Object[0]));
            }
        }
        // Shared progress counter across all sheets and both branches; each processed row
        // increments it once before it is reported.
        int index = 0;
        for (int sheetIndex = 0; sheetIndex < sheetCounts; sheetIndex++) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            int sheetRows = sheet.getPhysicalNumberOfRows();
            if (sheetRows < 2) {
                continue;
            }
            Row firstRow = sheet.getRow(0);
            if (firstRow == null) {
                continue;
            }
            Cell firstCell = firstRow.getCell(0);
            String title = getStringValueFromCell(firstCell);
            if (StringUtils.isEmpty(title) || ArrayUtils.isEmpty(title.split("#")) || title.split("#").length < 3) {
                // 201 physical rows means a header plus 200 data rows; more than that rejects the
                // whole file with the sheet name.
                if (sheetRows > 201) {
                    throw new MsgException("0001", String.format(ResManager.loadKDString("excel数据内容不能超过200行,超行sheet：%1$s。","ExcelInvoiceUploadHelper_9", "imc-rim-common", new Object[0]), sheet.getSheetName()));
                }
                // checkParamList collects rows from every sheet, so this start offset keeps the
                // verification loop below to this sheet's rows only.
                int sheetStartIndex = checkParamList.size();
                // Columns are read in a fixed order: code, number, date, check code, amount.
                // Missing cells stay "", so a row with only a number still produces a check
                // request.
                for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                    Row row = sheet.getRow(rowIndex);
                    if (row == null) {
                        continue;
                    }
                    JSONObject checkParam = new JSONObject();
                    // Records the sheet index the row came from.
                    checkParam.put("order", sheetIndex);
                    String invoiceCode = "";
                    String invoiceNo = "";
                    String invoiceDate = "";
                    String invoiceAmount = "";
                    String checkCode = "";
                    Cell cell1 = row.getCell(0);
                    if (cell1 != null) {
                        invoiceCode = getStringValueFromCell(cell1);
                    }
                    Cell cell2 = row.getCell(1);
                    if (cell2 != null) {
                        invoiceNo = getStringValueFromCell(cell2);
                    }
                    Cell cell3 = row.getCell(2);
                    if (cell3 != null) {
                        invoiceDate = getStringValueFromCell(cell3);
                    }
                    Cell cell4 = row.getCell(3);
                    if (cell4 != null) {
                        checkCode = getStringValueFromCell(cell4);
                    }
                    Cell cell5 = row.getCell(4);
                    if (cell5 != null) {
                        invoiceAmount = getStringValueFromCell(cell5);
                    }
                    checkParam.put("invoiceCode", invoiceCode);
                    checkParam.put("invoiceNo", invoiceNo);
                    checkParam.put("invoiceDate", invoiceDate);
                    checkParam.put("invoiceAmount", invoiceAmount);
                    checkParam.put("checkCode", checkCode);
                    checkParamList.add(checkParam);
                }
                logger.info("查验excel模板解析结果:" + checkParamList);
                int checkParamSize = checkParamList.size();
                for (int checkParamIndex = sheetStartIndex; checkParamIndex < checkParamSize; checkParamIndex++) {
                    JSONObject checkParamJson = checkParamList.getJSONObject(checkParamIndex);
                    String invoiceCode = checkParamJson.getString("invoiceCode");
                    String invoiceNo = checkParamJson.getString("invoiceNo");
                    String invoiceAmount = checkParamJson.getString("invoiceAmount");
                    BigDecimal checkAmount = BigDecimal.ZERO;
                    if (StringUtils.isNotEmpty(invoiceAmount)) {
                        // A non-numeric amount makes the BigDecimal constructor throw
                        // NumberFormatException, which nothing here catches, so the whole
                        // resolution stops; an empty amount is sent as zero.
                        checkAmount = new BigDecimal(invoiceAmount);
                    }
                    String awsInvoiceType = null;
                    Long invoiceType = null;
                    // Numbers of exactly 20 characters are sent with no invoice type. For any
                    // other length the type is derived from the code and number together.
                    if (invoiceNo.length() != 20) {
                        awsInvoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                        invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
                    }
                    // The org from the upload parameters takes priority over the org in the
                    // request context, and the tax number is looked up for whichever org is used.
                    Long orgId = fileParam.getLong("orgId");
                    if (ObjectUtils.isEmpty(orgId)) {
                        orgId = RequestContext.get().getOrgId();
                    }
                    String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                    Map<String, Object> extMap = Maps.newHashMap();
                    extMap.put("orgId", orgId);
                    extMap.put("taxNo", taxNo);
                    extMap.put("eid", RequestContext.get().getUserId());
                    CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, checkParamJson.getString("invoiceDate"),
                            checkAmount, checkParamJson.getString("checkCode"), extMap);
                    CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

                    JSONObject showInvoice = new JSONObject();
                    JSONArray importFailedResultData = new JSONArray();
                    // Only errcode "0000" counts as a successful check. The returned data goes
                    // through a serialize-and-parse round trip to become a mutable JSONObject that
                    // can be tagged and saved.
                    if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                        Object invoiceEntity = checkResult.getData();
                        String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                        JSONObject invoice = JSON.parseObject(invoiceCheckStr);
                        String checkStatus = invoice.getString("checkStatus");
                        if (StringUtils.isEmpty(checkStatus)) {
                            invoice.put("checkStatus", "1");
                        }
                        invoice.put("fileName", fileName);
                        // 1-based position in checkParamList, which spans all check sheets
                        // processed so far, not the row number within a sheet.
                        invoice.put("fileIndex", checkParamIndex + 1);
                        invoice.put("resource", resource);
                        invoice.put("collect_type", CollectTypeEnum.PC_EXCEL.getCode());
                        invoice.put("org_id", orgId);

                        ConvertFieldUtil.getStandardInvoice(invoice);
                        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                        // When the verify_save config is "0", the invoice is saved with delete set
                        // to "2" rather than skipped.
                        if ("0".equals(verifySaveFlag)) {
                            invoice.put("delete", "2");
                        }
                        // 保存到发票池子
                        try {
                            // Only a MsgException from saving is turned into a fail row; any other
                            // exception propagates out of the method.
                            invoiceCollectService.saveInvoice(invoice, null, null);
                            String isSaleListInvoice = invoice.getString("isSaleListInvoice");
                            if ("1".equals(isSaleListInvoice)) {
                                // Sale-list invoices also get their attachment relation handled,
                                // and only after the save succeeded.
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
                            }
                            // 保存到入池成功集合，用于下载和展示
                            recognitionResultData.add(invoice);
                            showInvoice = invoice;
                        } catch (MsgException e) {
                            // 保存入池失败的，加入失败数组返回，用于下载和展示
                            checkParamJson.put("reason", e.getMessage());
                            importFailedResultData.add(checkParamJson);
                            failResultData.add(checkParamJson);
                        }
                    } else if (checkResult == null) {
                        // 查验结果为空的数据加入失败列表,用于下载和展示
                        checkParamJson.put("reason", ResManager.loadKDString("查验结果返回空值。","ExcelInvoiceUploadHelper_10", "imc-rim-common", new Object[0]));
                        importFailedResultData.add(checkParamJson);
                        failResultData.add(checkParamJson);
                    } else if (!"0000".equals(checkResult.getErrcode())) {
                        // 查验失败的加入失败数组返回，用于下载和展示
                        JSONObject invoice = new JSONObject();
                        if (ObjectUtils.isEmpty(invoice)) {
                            invoice = checkParamJson;
                            invoice.put("reason", String.format(ResManager.loadKDString("查验失败:%1$s,%2$s","ExcelInvoiceUploadHelper_11", "imc-rim-common", new Object[0]), checkResult.getErrcode(), checkResult.getDescription()));
                        }
                        importFailedResultData.add(invoice);
                        failResultData.add(invoice);
                    }
                    // 返回进度
                    if (recognitionListener != null) {
                        RecognitionListenerResult recognitionListenerResult = new RecognitionListenerResult();
                        recognitionListenerResult.setFileUrl(fileUrl);
                        recognitionListenerResult.setFileName(fileName);
                        recognitionListenerResult.setRecognitionSize(allSumSize);
                        index += 1;
                        recognitionListenerResult.setRecognitionIndex(index);
                        if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                            JSONArray recognitionInvoiceArray = new JSONArray();
                            recognitionInvoiceArray.add(showInvoice);
                            recognitionListenerResult.setRecognitionInvoice(recognitionInvoiceArray);
                            recognitionListenerResult.setImportFailInvoice(new JSONArray());
                            recognitionListener.handle(recognitionListenerResult);
                        } else {
                            recognitionListenerResult.setRecognitionInvoice(new JSONArray());
                            recognitionListenerResult.setImportFailInvoice(importFailedResultData);
                            recognitionListener.handle(recognitionListenerResult);
                        }
                    }

                }
            } else {
                // Non-VAT sheet, parsed directly on this thread by calling the task rather than
                // through the pool.
                if (ArrayUtils.isEmpty(title.split(",")) || title.split("#").length < 3) {
                    continue;
                }
                ExcelResolveTask task = new ExcelResolveTask(sheet);
                JSONObject sheetDataJSON;
                try {
                    // If parsing throws, only a log entry is written and the sheet is skipped, so
                    // its rows appear in neither successData nor failData.
                    sheetDataJSON = task.call();
                } catch (Exception e) {
                    logger.error("处理非增值税发票失败，excel首行信息:" + title, e);
                    continue;
                }
                // sheetId is "general", "special" or a numeric invoice-type code, and it decides
                // the invoiceType used for every row of this sheet.
                String sheetId = sheetDataJSON.getString("sheetId");
                JSONArray tableArray = sheetDataJSON.getJSONArray("data");
                if (CollectionUtils.isEmpty(tableArray)) {
                    continue;
                }
                // Exceeding 200 rows aborts the file; invoices saved from earlier sheets stay
                // saved.
                if (tableArray.size() > 200) {
                    logger.info("处理非增值税发票(" + sheetId + ")失败，数据不能超过200行" + title);
                    throw new MsgException("0001", String.format(ResManager.loadKDString("excel数据内容不能超过200行, 超行sheet：%1$s", "ExcelInvoiceUploadHelper_12", "imc-rim-common", new Object[0]), sheet.getSheetName()));
                }
                // Declared per sheet; it stays null for "general" and "special" sheets, so those
                // rows are checked and saved with no type.
                Long invoiceType = null;
                for (int i = 0; i < tableArray.size(); i++) {
                    Object tableObject = tableArray.get(i);
                    // The round trip yields a detached JSONObject, so edits below do not touch the
                    // parser's array.
                    JSONObject fieldObject = JSONObject.parseObject(JSONObject.toJSONString(tableObject));
                    JSONArray successData = new JSONArray();
                    JSONArray failData = new JSONArray();
                    // Rows the parser already flagged go straight to failure with the parser's
                    // message and still advance progress; they add nothing to successData.
                    if (fieldObject.getBoolean("isResolveError") != null && fieldObject.getBoolean("isResolveError")) {
                        fieldObject.put("reason", fieldObject.getString("resolveErrorMsg"));
                        failData.add(fieldObject);
                        index += 1;
                        sendRecognitionResult(recognitionListener, successData, failData, fileUrl, fileName, index, allSumSize);
                        failResultData.add(fieldObject);
                        continue;
                    }
                    if (!"general".equals(sheetId) && !"special".equals(sheetId)) {
                        invoiceType = Long.parseLong(sheetId);
                    }
                    JSONObject saveResult = new JSONObject();
                    fieldObject.put("invoiceType", invoiceType);
                    //必填字段为空校验
                    Boolean checkFlag = checkRequiredParam(fieldObject, invoiceType);
                    if (checkFlag) {
                        fieldObject.put("inputResource", inputResource);
                        String invoiceDateStr = fieldObject.getString("invoice_date");
                        Date invoiceDate = null;
                        ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
                        try {
                            // The date is parsed first, so a malformed date jumps to the catch
                            // with invoiceDate still null before any existence check or save.
                            invoiceDate = DateUtils.stringToDate(invoiceDateStr, "yyyyMMdd");
                            // 校验excel引入的数据是否已经存在于发票池中
                            excelInvoiceSaveService.checkInvoiceExist(fieldObject);
                            // 飞机票和火车票：国际票或退票费时税额置0，否则补全默认金额信息
                            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                                // 设置是否退票
                                invoiceCollectService.setTicketChange(fieldObject);
                                String ticketChanges = fieldObject.getString("ticketChanges");
                                String endorsement = fieldObject.getString("endorsement");
                                // A ticket counts as a rebook only when the endorsement is one of
                                // the two refund-fee texts and ticketChanges is "1".
                                boolean isRebook = ("退票费".equals(endorsement) || "退票手续费".equals(endorsement)) && "1".equals(ticketChanges);

                                // Accepts either the camel-case or the snake-case key, whichever
                                // the parsed row carries.
                                String internationalFlag = CommonUtils.getJsonValue(fieldObject, String.class, "internationalFlag", "international_flag");
                                // International ("2") or refund-fee tickets get zero tax.
                                // Otherwise fillDefaultInvoice returns a new object that replaces
                                // fieldObject for the remaining steps.
                                if ("2".equals(internationalFlag) || isRebook) {
                                    fieldObject.put("total_tax_amount", BigDecimal.ZERO);
                                } else {
                                    // 金额总额处理
                                    fieldObject = excelInvoiceSaveService.fillDefaultInvoice(fieldObject);
                                }
                            }
                            fieldObject.put("resource", resource);
                            // Sets org only when the upload supplied one; otherwise whatever the
                            // save service decides applies.
                            Long requestOrg = fileParam.getLong("orgId");
                            if(requestOrg != null){
                                fieldObject.put("org",requestOrg);
                            }
                            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                            if ("0".equals(verifySaveFlag)) {
                                fieldObject.put("delete", "2");
                            }
                            // The save result, not the raw row, is what gets displayed, so
                            // invoiceType is added for the listener and the caller.
                            saveResult = excelInvoiceSaveService.save(fieldObject);
                            saveResult.put("invoiceType", invoiceType);
                            successData.add(saveResult);
                        } catch (Exception e) {
                            logger.error("保存发票失败", e);
                            fieldObject.put("reason", e.getMessage());
                            failData.add(fieldObject);
                            failResultData.add(fieldObject);

                            successData.add(fieldObject);
                            // Puts back the parsed Date, or null if parsing failed, so the
                            // converter gets a date value rather than the raw yyyyMMdd text.
                            fieldObject.put("invoice_date", invoiceDate);
                            saveResult = InvoiceConvertService.newInstance(invoiceType).convert(fieldObject);
                            saveResult.put("checkFail",String.format(ResManager.loadKDString("格式转换出错：%1$s。","ExcelInvoiceUploadHelper_13", "imc-rim-common", new Object[0]),e.getMessage()));
                            saveResult.put("invoiceType", invoiceType);
                        }

                    } else {
                        // Same dual listing as a save failure. A display record is built only when
                        // invoice_date is non-blank; otherwise saveResult stays an empty object.
                        fieldObject.put("reason", ResManager.loadKDString("必填参数为空，请调整参数。", "ExcelInvoiceUploadHelper_14", "imc-rim-common", new Object[0]));
                        failData.add(fieldObject);
                        failResultData.add(fieldObject);

                        successData.add(fieldObject);
                        String invoiceDate = fieldObject.getString("invoice_date");
                        if (StringUtils.isNotBlank(invoiceDate)) {
                            String checkFailMsg = ResManager.loadKDString("导入失败：必填参数为空。", "ExcelInvoiceUploadHelper_16", "imc-rim-common", new Object[0]);
                            try {
                                // A bad date does not stop the display record; it changes the
                                // message and clears the date.
                                fieldObject.put("invoice_date", DateUtils.stringToDate(invoiceDate, "yyyyMMdd"));
                            } catch (Exception e) {
                                checkFailMsg = ResManager.loadKDString("必填参数为空，且开票日期格式错误，导入失败。","ExcelInvoiceUploadHelper_15", "imc-rim-common", new Object[0]);
                                fieldObject.put("invoice_date", null);
                            }
                            saveResult = InvoiceConvertService.newInstance(invoiceType).convert(fieldObject);
                            saveResult.put("checkFail", checkFailMsg);
                            saveResult.put("invoiceType", invoiceType);
                        }
                    }
                    // Every non-flagged row adds one entry here, so successData for non-VAT sheets
                    // mixes saved invoices with failed records carrying checkFail, and possibly
                    // empty objects.
                    recognitionResultData.add(saveResult);
                    index += 1;
                    // 返回进度
                    sendRecognitionResult(recognitionListener, successData, failData, fileUrl, fileName, index, allSumSize);
                }
            }
        }
        recognitionResult.put("successData", recognitionResultData);
        recognitionResult.put("failData", failResultData);

        return recognitionResult;
    }

    /**
     * 校验导入发票必填字段
     */
    private static Boolean checkRequiredParam(JSONObject fieldObject, Long invoiceType) {
        // Starts as true, and each type rule can only turn it false. Types not listed, including a
        // null type, always pass. Blank means null, empty or whitespace only.
        Boolean checkFlag = Boolean.TRUE;

        // General paper and electronic, transport, boat, taxi and road-bridge invoices need code,
        // number, date and total amount.
        if ((InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType))
                && (StringUtils.isBlank(fieldObject.getString("invoice_code"))
                || StringUtils.isBlank(fieldObject.getString("invoice_no"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = Boolean.FALSE;
        }
        // Train tickets need train number, sequence number, date, total and passenger name.
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("train_num"))
                || StringUtils.isBlank(fieldObject.getString("sequence_no"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount"))
                || StringUtils.isBlank(fieldObject.getString("passenger_name")))) {
            checkFlag = Boolean.FALSE;
        }
        // Air itineraries need all eight listed fields, including other_amount, even when it is
        // zero.
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("eticket_no"))
                || StringUtils.isBlank(fieldObject.getString("print_num"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("place_of_departure"))
                || StringUtils.isBlank(fieldObject.getString("destination"))
                || StringUtils.isBlank(fieldObject.getString("invoice_amount"))
                || StringUtils.isBlank(fieldObject.getString("total_amount"))
                || StringUtils.isBlank(fieldObject.getString("other_amount")))) {
            checkFlag = Boolean.FALSE;
        }
        // Quota invoices need no date, only code, number and total.
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("invoice_code"))
                || StringUtils.isBlank(fieldObject.getString("invoice_no"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = Boolean.FALSE;
        }


        // Tax-paid proofs need proof number, date, total and buyer tax number.
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("tax_paid_proof_no"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount"))
                || StringUtils.isBlank(fieldObject.getString("buyer_tax_no")))) {
            checkFlag = Boolean.FALSE;
        }
        return checkFlag;
    }

    /**
     * 根据单元格类型获取单元格的值
     *
     * @param cell cell
     * @return String
     */
    public static String getStringValueFromCell(Cell cell) {
        // A new formatter on every call avoids sharing a SimpleDateFormat between the pool threads
        // that parse sheets concurrently.
        SimpleDateFormat sFormat = new SimpleDateFormat("MM/dd/yyyy");
        String cellValue = "";
        if (cell == null) {
            return cellValue;
        }
        // 判断单元格数据的类型，不同类型调用不同的方法
        if (cell.getCellType() == CellType.STRING) {
            cellValue = cell.getStringCellValue();
        } else if (cell.getCellType() == CellType.NUMERIC) {
            //判断日期类型
            if (!DateUtil.isCellDateFormatted(cell)) {
                // Going through String.valueOf then stripping zeros gives plain digits: 12000000.0
                // prints as "1.2E7" and becomes "12000000", while 0.10 becomes "0.1". Long invoice
                // numbers typed as numbers therefore keep their digits.
                cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
                return cellValue.trim();
            } else {
                double d = cell.getNumericCellValue();
                Date date = DateUtil.getJavaDate(d);
                // Date-formatted numbers come out as month/day/year text, whatever display format
                // the cell uses.
                cellValue = sFormat.format(date);
            }
        }else if (cell.getCellType() ==CellType.BLANK){
            cellValue = "";
        }else if (cell.getCellType() == CellType.BOOLEAN){
            cellValue = String.valueOf(cell.getBooleanCellValue());
        }else if (cell.getCellType() == CellType.ERROR){
            cellValue ="";
        }else if (cell.getCellType() == CellType.FORMULA){
            // Returns the formula text, such as "A1+B1", not its computed value.
            cellValue = cell.getCellFormula();
        }
        return cellValue;
    }

    // 将double值保留13位小数
    private static double roundTo13Decimals(double value) {
        // Scales by 10^13, rounds to the nearest long and scales back. Example: 0.1+0.2 =
        // 0.30000000000000004 becomes 3000000000000 and then 0.3. Magnitudes beyond about 922
        // saturate at the long range.
        double scale = Math.pow(10, 13);
        return Math.round(value * scale) / scale;
    }


    /**
     * When both arrays are non-empty, as on save failures, failData wins and the recognised list
     * is emptied. The total size is set only when successData is non-empty, so failure-only
     * results carry just the index.
     */
    private static void sendRecognitionResult(IRecognitionListener recognitionListener, JSONArray successData, JSONArray failData, String fileUrl, String fileName, int index, int allSize) {
        if (recognitionListener != null) {
            RecognitionListenerResult recognitionListenerResult = new RecognitionListenerResult();
            recognitionListenerResult.setFileUrl(fileUrl);
            recognitionListenerResult.setFileName(fileName);
            if (!CollectionUtils.isEmpty(successData)) {
                recognitionListenerResult.setRecognitionSize(allSize);
                recognitionListenerResult.setRecognitionInvoice(successData);
                recognitionListenerResult.setImportFailInvoice(new JSONArray());
            }
            if (!CollectionUtils.isEmpty(failData)) {
                recognitionListenerResult.setRecognitionInvoice(new JSONArray());
                recognitionListenerResult.setImportFailInvoice(failData);
            }
            logger.info("当前索引位置" + index + ",当前总数：" + allSize);
            recognitionListenerResult.setRecognitionIndex(index);
            recognitionListener.handle(recognitionListenerResult);
        }
    }

    /**
     * 识别发票助手excel获取原始信息
     *
     * @param fileParam 文件参数
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject recognitionFpzsExcel(JSONObject fileParam, IRecognitionListener recognitionListener) throws Exception {
        // Reads the stored attachment, decodes it, and tags inputResource "fpzs" before resolving,
        // so non-VAT rows are saved with that marker. The stream is closed here because
        // recognitionExcel leaves it open.
        InputStream fileInputStream = null;
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String fileUrl = fileParam.getString("fileUrl");
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(service.getInputStream(fileUrl));
            fileParam.put("inputResource", "fpzs");
            JSONObject recognitionResult = recognitionExcel(fileInputStream, fileParam, recognitionListener);
            return recognitionResult;
        } catch (Exception e) {
            throw e;
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * 识别接口解析excel文件
     *
     * @param fileInputStream
     * @param fileParam
     * @return
     */
    private static JSONObject recognitionExcel(InputStream fileInputStream, JSONObject fileParam, IRecognitionListener recognitionListener) throws Exception {
        // Runs the same synchronous resolution as a check upload. Every exception, including
        // row-limit and type-rejection MsgExceptions, is rewrapped with the template message
        // quoting the original text.
        JSONArray checkParamList = new JSONArray();
        JSONObject recognitionResult = new JSONObject();
        try {
            Workbook workbook = null;
            workbook = WorkbookFactory.create(fileInputStream);
            if (workbook != null) {
                recognitionResult = resolveExcelCheckModel(checkParamList, workbook, fileParam, recognitionListener);
            }
            logger.info("excel解析结果：" + checkParamList);
            return recognitionResult;
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            throw new MsgException(e,
                    String.format(ResManager.loadKDString("导入的数据格式有误（%1$s），请按照下载的excel模板填写", "ExcelInvoiceUploadHelper_17", "imc-rim-common", new Object[0]), e.getMessage()));
        }
    }


    /**
     * 税局模板excel引入，解析后异步处理
     */

    public static JSONObject getResolveTaxExcelResult(JSONObject fileParam, IRecognitionListener recognitionListener, JSONObject paramResult) throws Exception {
        // batchNo is the MD5 hex of the file URL, so re-uploading the same URL reuses the same
        // batch number. The file is parsed into that batch synchronously, and only the import runs
        // in the background. The listener is closed in finally whether or not parsing succeeded.
        if (paramResult == null) {
            paramResult = new JSONObject();
        }
        String fileName = fileParam.getString("fileName");
        String fileUrl = fileParam.getString("fileUrl");
        String batchNo = MD5.md5Hex(fileUrl);
        JSONArray checkParamList = new JSONArray();
        Workbook workbook = null;
        Boolean isEmptySheet = Boolean.TRUE;
        ByteArrayOutputStream os = null;
        InputStream fin = null;
        File tempFile = null;
        try {
            // The local copy is always removed in finally, even when parsing fails.
            tempFile = createTempFile(fileUrl, batchNo);


            TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
            // The size check runs before parsing, so an oversized file fails fast with the
            // helper's MsgException, which is rethrown as is.
            helper.checkFileSize(fileUrl, 100);
            helper.parseTaxFile(batchNo, fileUrl, fileParam);




            // The background task gets the request context captured now, the batch number, and the
            // itemKey passed through from the upload parameters.
            TaxInvoiceExcelImportTask taxInvoiceExcelImportTask = new TaxInvoiceExcelImportTask(RequestContext.get(), batchNo, fileParam.getString("itemKey"), fileName);
            ThreadPools.executeOnce("tax_invoice_excel_import_task", taxInvoiceExcelImportTask);
            paramResult.put("tipDescription", ResManager.loadKDString("发票正在处理中，请您耐心等待。您可以点击“查看发票引入结果”查看进度并下载结果。", "ExcelInvoiceUploadHelper_6", "imc-rim-common", new Object[0]));
            JSONObject resultData = new JSONObject();
            resultData.put("successData", checkParamList);
            resultData.put("failData", new JSONArray());
            return resultData;
        } catch (MsgException e) {
            logger.error("解析excel异常：", e);
            throw e;
        } catch (Exception e) {
            // Non-MsgException errors are reported as a possible change in the tax-bureau
            // template.
            logger.error("解析excel异常：", e);
            throw new MsgException(e,
                    ResManager.loadKDString("解析失败，税局模板可能已经变化，请联系管理员处理", "ExcelInvoiceUploadHelper_21", "imc-rim-common", new Object[0]));
        } finally {
            // 原文件被解析结束后需要删除
            if (tempFile != null) {
                try {
                    // A failed delete is ignored so that cleanup never replaces the original
                    // exception or result.
                    Files.delete(tempFile.toPath());
                } catch (IOException ignored) {
                }
            }
            closeModule(recognitionListener, fileUrl, fileName);
        }
    }

    /**
     * Groups detail rows by TaxInvoiceExcelImportTask's unique key and drops rows with a blank
     * key. Example: rows keyed K1, K1, K2 give {K1:[r1,r2], K2:[r3]}, each group keeping input
     * order.
     */
    private static Map<String, JSONArray> getItemsMap(JSONObject[] detailList) {
        Map<String, JSONArray> itemMap = new HashMap<>(8);
        for (JSONObject object : detailList) {
            String uniqueKey = TaxInvoiceExcelImportTask.getUniqueKey(object);
            if (!StringUtils.isBlank(uniqueKey)) {
                JSONArray list = itemMap.getOrDefault(uniqueKey, new JSONArray());
                list.add(object);
                itemMap.put(uniqueKey, list);
            }
        }
        return itemMap;
    }

    /**
     * When a sheet is given, its rows are parsed with the air/train field mapping. Results reach
     * the caller only through itemMap, which is grouped by unique key the same way as getItemsMap.
     */
    private static void getAirTrainItems(Sheet trainItemSheet, Map<String, JSONArray> itemMap, JSONObject[] trainItemsArray) {
        if (trainItemSheet != null) {
            trainItemsArray = ExcelInvoiceUploadHelper.analyzeTaxExcel(trainItemSheet, "air_train_items");
        }
        if (trainItemsArray != null && trainItemsArray.length > 0) {
            for (JSONObject object : trainItemsArray) {
                String uniqueKey = TaxInvoiceExcelImportTask.getUniqueKey(object);
                if (!StringUtils.isBlank(uniqueKey)) {
                    JSONArray list = itemMap.getOrDefault(uniqueKey, new JSONArray());
                    list.add(object);
                    itemMap.put(uniqueKey, list);
                }
            }
        }
    }


    /**
     * 机动车和二手车电子发票引入 非增值税明细导入
     */
    private static void getMotorAndUsedCarEleItems(Sheet itemSheet, Map<String, JSONArray> itemMap, JSONObject[] itemsArray) {
        // Same grouping as getAirTrainItems, but with the motor-vehicle and used-car field
        // mapping; results are added into the caller's itemMap.
        if (itemSheet != null) {
            itemsArray = ExcelInvoiceUploadHelper.analyzeTaxExcel(itemSheet, "motor_usedcar_items");
        }
        if (itemsArray != null && itemsArray.length > 0) {
            for (JSONObject object : itemsArray) {
                String uniqueKey = TaxInvoiceExcelImportTask.getUniqueKey(object);
                if (!StringUtils.isBlank(uniqueKey)) {
                    JSONArray list = itemMap.getOrDefault(uniqueKey, new JSONArray());
                    list.add(object);
                    itemMap.put(uniqueKey, list);
                }
            }
        }
    }


    /**
     * Copies the stored file to a local temp file. The suffix "xlsx" has no dot, so it is appended
     * directly to the generated name. An MD5 hex prefix easily meets createTempFile's
     * three-character minimum. On I/O failure any partial file is deleted and the exception
     * rethrown.
     */
    public static File createTempFile(String filepath,String temFileName) throws IOException {
        File tempFile =null;
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(filepath)) {
            tempFile = File.createTempFile(temFileName, "xlsx");
            FileUtils.copyInputStreamToFile(inputStream, tempFile);
        } catch (IOException e) {
            FileUtils.deleteQuietly(tempFile);
            throw e;
        }
        return tempFile;
    }






    /**
     * Row 0 holds headers that invoiceCell2Name maps to field names for the given type, and rows 1
     * to lastRowNum are data. Example: lastRowNum 3 gives an array of 3. The sheet is walked
     * column by column, and an entry stays null if its row has no cell under any named header.
     */
    private static JSONObject[] analyzeTaxExcel(Sheet sheet, String type) {
        int invoiceStart = 1;
        Row fieldRow = sheet.getRow(0);
        int invoiceLast = sheet.getLastRowNum();
        JSONObject[] invoiceArray = new JSONObject[invoiceLast - invoiceStart + 1];
        // getLastCellNum is one past the last cell, so the strict bound visits every header cell.
        for (int cIndex = fieldRow.getFirstCellNum(); cIndex < fieldRow.getLastCellNum(); cIndex++) {
            Cell fieldCell = fieldRow.getCell(cIndex);
            if (fieldCell != null && !StringUtils.isBlank(fieldCell.getStringCellValue())) {
                String fieldName = ExcelInvoiceImportUtil
                        .invoiceCell2Name(fieldCell.getStringCellValue(), type);
                for (int rIndex = invoiceStart; rIndex <= invoiceLast; rIndex++) {
                    int invoiceIndex = rIndex - invoiceStart;
                    // 按列循环，先取单元格
                    Cell cell = sheet.getRow(rIndex).getCell(cIndex);
                    if (cell != null) {
                        if (invoiceArray[invoiceIndex] == null) {
                            invoiceArray[invoiceIndex] = new JSONObject();
                        }
                        CellType cellType = cell.getCellType();
                        // Keeps the sheet row index so later messages can point back to the source
                        // row.
                        invoiceArray[invoiceIndex].put("row", rIndex);
                        // Identifier-like fields (invoice codes and numbers, goods code,
                        // inspection numbers) keep plain digits with zeros stripped, e.g.
                        // 12345678.0 becomes "12345678". Other numbers go through
                        // BigDecimalUtil.format.
                        if (CellType.NUMERIC.equals(cellType)) {
                            BigDecimal val = BigDecimalUtil.transDecimal(cell.getNumericCellValue());
                            String strVal = "";
                            if (!"invoiceCode".equals(fieldName) && !"invoiceNo".equals(fieldName)
                                    && !"eleInvoiceNo".equals(fieldName) && !"goodsCode".equals(fieldName)
                                    && !"commodityInspectionNum".equals(fieldName)
                                    && !"commodityInspectionNo".equals(fieldName)) {
                                strVal = BigDecimalUtil.format(val);
                            } else {
                                strVal = val.stripTrailingZeros().toPlainString();
                            }
                            invoiceArray[invoiceIndex].put(fieldName, strVal);
                        } else {
                            invoiceArray[invoiceIndex].put(fieldName, cell.getStringCellValue());
                        }
                    }
                }
            } else {
                logger.info("统计确认发票导入，解析excel，字段名为空，忽略");
            }
        }
        return invoiceArray;
    }
}
