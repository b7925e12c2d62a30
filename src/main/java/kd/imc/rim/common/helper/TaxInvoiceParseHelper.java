/*
 * Parses tax-bureau xlsx workbooks sheet by sheet with POI's streaming SAX reader, passing each
 * sheet to a row handler chosen by the sheet name or the import type, and reads rows of the
 * rim_import_temp table back as RowValue lists. Each parse method first deletes that table's rows
 * for the batch number and then feeds every accepted sheet to its handler. queryTempData or
 * queryTempDataDecord then read up to one page of rows for the batch, and deleteTempData removes
 * rows by batch and the returned row keys. createRowValue is shared by both query paths and
 * records failed cells in the caller's error map.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.model.CellValue;
import kd.imc.rim.common.model.RowValue;
import kd.imc.rim.common.model.TaxInvoiceSheetDecordHandler;
import kd.imc.rim.common.model.TaxInvoiceSheetHandler;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * @description 税局下载的excel解析
 */
public class TaxInvoiceParseHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceParseHelper.class);

    /**
     * 处理excel文件
     *
     * @param batchNo
     * @param filepath
     * @throws Exception
     */
    public void parseTaxFile(String batchNo, String filepath, JSONObject fileParam) throws Exception {
        // The start time is logged as the total duration once all sheets are parsed.
        long start = System.currentTimeMillis();
        File tempFile = null;
        try {
            // OPCPackage.open reads a local File, so the attachment is first copied to disk; the
            // copy is removed in the finally block even when parsing fails.
            tempFile = createTempFile(filepath, batchNo);
            try (OPCPackage pkg = OPCPackage.open(tempFile)) {
                XSSFReader reader = new XSSFReader(pkg);
                SharedStrings sharedStringsTable = reader.getSharedStringsTable();
                StylesTable stylesTable = reader.getStylesTable();
                XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) reader.getSheetsData();
                // Rows left from an earlier run of the same batch are cleared before any sheet is
                // handled, so they do not mix with the new ones.
                QFilter qfilter = new QFilter("batchno", "=", batchNo);
                DeleteServiceHelper.delete("rim_import_temp", qfilter.toArray());
                while (sheetIterator.hasNext()) {
                    InputStream sheetStream = sheetIterator.next();
                    InputSource sheetSource = new InputSource(sheetStream);
                    String sheetName = sheetIterator.getSheetName();
                    boolean hgjkFlag = false;
                    // fileParam must carry itemKey: a missing value gives null here and the equals
                    // call throws.
                    String itemKey = fileParam.getString("itemKey");
                    if (itemKey.equals("import_hgjk_full")) {
                        hgjkFlag = true;
                    }
                    // A null type means the sheet name matched no known kind, and the sheet is
                    // skipped without being parsed.
                    String sheetType = getSheetType(sheetName, hgjkFlag);
                    if (sheetType == null) {
                        continue;
                    }
                    TaxInvoiceSheetHandler sheetHandler = new TaxInvoiceSheetHandler(sheetName, batchNo, sheetType);
                    // The last argument is POI's formulasNotResults flag; false makes formula
                    // cells report their cached results.
                    XSSFSheetXMLHandler handler = new XSSFSheetXMLHandler(stylesTable, sharedStringsTable, sheetHandler, false);
                    // A fresh reader is made per sheet, and secure processing is on with external
                    // entities off while the sheet XML is parsed.
                    XMLReader xmlReader = XMLReaderFactory
                            .createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
                    xmlReader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setContentHandler(handler);
                    // parse runs synchronously, calling the sheet handler for each row and cell
                    // before the next sheet is opened.
                    xmlReader.parse(sheetSource);
                    sheetStream.close();
                }
                LOGGER.info("税局文件导入，总耗时:{}", System.currentTimeMillis() - start);
            }
        } finally {
            // Failure to delete the temp file is ignored so that it cannot hide the outcome of the
            // parse.
            if (tempFile != null) {
                try {
                    Files.delete(tempFile.toPath());
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * 处理excel文件_供销项抵扣发票用
     *
     * @param batchNo
     * @throws Exception
     */
    public void parseTaxFileDeduct(String batchNo, File tempFile, JSONObject fileParam) throws Exception {
        // The caller's tempFile is deleted by this method in the finally block whether parsing
        // succeeds or not, so the caller must not use it afterwards.
        long start = System.currentTimeMillis();
        try {
            try (OPCPackage pkg = OPCPackage.open(tempFile)) {
                XSSFReader reader = new XSSFReader(pkg);
                SharedStrings sharedStringsTable = reader.getSharedStringsTable();
                StylesTable stylesTable = reader.getStylesTable();
                XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) reader.getSheetsData();
                String excelType = fileParam.getString("excelType");
                // Defaults of 1 and 0 are passed to the handler as invoiceStart and
                // fieldNameRowNo; the authentication workbook uses 3 and 2 instead.
                int invoiceStart = 1;
                int fieldNameRowNo = 0;
                // The base type follows excelType: customs-payment and withholding variants get
                // their own types, authentication gets "auth", and all others keep "deduct".
                String type = "deduct";
                if ("import_hkjk_deduct".equals(excelType)
                        || "import_hkjk_not_deduct".equals(excelType)){
                    type = "hkjk_deduct";
                }
                if ("import_dkdj_deduct".equals(excelType)
                        || "import_dkdj_not_deduct".equals(excelType)) {
                    type = "dkdj_deduct";
                }
                if ("import_authenticate_excel".equals(excelType)) {
                    invoiceStart = 3;
                    fieldNameRowNo = 2;
                    type = "auth";
                }
                QFilter qfilter = new QFilter("batchno", "=", batchNo);
                DeleteServiceHelper.delete("rim_import_temp", qfilter.toArray());
                // index counts only sheets that were actually parsed, because skipped sheets reach
                // continue before the increment.
                int index = 0;
                while (sheetIterator.hasNext()) {
                    InputStream sheetStream = sheetIterator.next();
                    InputSource sheetSource = new InputSource(sheetStream);
                    String sheetName = sheetIterator.getSheetName();
                    // For the authentication workbook type carries over between sheets, since only
                    // the two named sheets change it: sheets [A, 海关缴款书, B] are parsed as auth,
                    // customs, customs. After three parsed sheets type becomes null and index
                    // stops growing, so every later sheet is skipped.
                    if ("import_authenticate_excel".equals(excelType)) {
                        if (sheetName.equals("海关缴款书")) {
                            type = "customs";
                        } else if (sheetName.equals("代扣代缴")) {
                            type = "withholdremit";
                        }
                        if (index >= 3) {
                            type = null;
                        }
                    }
                    // type can only be null on the authentication path; the other import types
                    // parse every sheet.
                    if (type == null) {
                        continue;
                    }
                    String deductionPurpose = null;
                    boolean checkNotDeductibleType = false;
                    JSONObject defaultInvoice = new JSONObject();
                    // deductionPurpose is "1" for the three deducting types and "2" for the other
                    // deduct-import types, and only import_not_deduct_excel sets
                    // checkNotDeductibleType. When excelType is neither a deduct import nor
                    // authentication, defaultInvoice is passed empty.
                    if (TaxExcelImportConstant.isDeductTaxExcelImport(excelType)) {
                        //1抵扣、2不抵扣
                        if ("import_deduct_excel".equals(excelType)
                                || "import_hkjk_deduct".equals(excelType)
                                || "import_dkdj_deduct".equals(excelType)) {
                            deductionPurpose = "1";
                        } else {
                            deductionPurpose = "2";
                            if ("import_not_deduct_excel".equals(excelType)) {
                                checkNotDeductibleType = true;
                            }
                        }
                        defaultInvoice.put("deductionPurpose", deductionPurpose);
                        defaultInvoice.put("checkAuthenticateFlag", "0");
                        defaultInvoice.put("manageStatus", "0");
                        defaultInvoice.put("taxPeriod", fileParam.getString("taxPeriod"));
                    } else if ("import_authenticate_excel".equals(excelType)) {
                        deductionPurpose = "1";
                        defaultInvoice.put("deductionPurpose", deductionPurpose);
                        defaultInvoice.put("manageStatus", "0");
                        defaultInvoice.put("checkFlag", "1");
                        defaultInvoice.put("authenticateFlag", "2");
                        defaultInvoice.put("checkAuthenticateFlag", "1");
                    }
                    // The handler receives the sheet type plus the start-row settings and the
                    // preset fields; the same defaultInvoice object is rebuilt for each sheet.
                    TaxInvoiceSheetDecordHandler sheetHandler = new TaxInvoiceSheetDecordHandler(sheetName, batchNo, type, excelType, defaultInvoice, invoiceStart, fieldNameRowNo, fileParam, checkNotDeductibleType);
                    XSSFSheetXMLHandler handler = new XSSFSheetXMLHandler(stylesTable, sharedStringsTable, sheetHandler, false);
                    XMLReader xmlReader = XMLReaderFactory
                            .createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
                    xmlReader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setContentHandler(handler);
                    xmlReader.parse(sheetSource);
                    sheetStream.close();
                    // Incremented only after a successful parse, which is what the index >= 3
                    // check above counts.
                    index++;
                }
                LOGGER.info("销项税局文件导入，总耗时:{}", System.currentTimeMillis() - start);
            }
        } finally {
            // Same cleanup as parseTaxFile, but here the file came from the caller.
            if (tempFile != null) {
                try {
                    Files.delete(tempFile.toPath());
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * The batch number is the temp-file prefix, so File.createTempFile requires it to be at least
     * three characters. On an IOException the partial file is removed quietly and the exception is
     * rethrown.
     */
    private File createTempFile(String filepath, String temFileName) throws IOException {
        File tempFile = null;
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
     * 校验文件大小
     *
     * @param maxMb
     */
    public byte[] checkFileSize(String path, int maxMb) {
        // The limit is in bytes: maxMb 10 gives 10 × 1024 × 1024 = 10485760. The int product
        // exceeds the int range once maxMb reaches 2048.
        int maxbyte = maxMb * 1024 * 1024;
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(path);
                ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The file is read in 1 KB chunks and the running total is checked after each one. A
            // file of exactly maxbyte bytes passes, while one byte more throws KDException with
            // the localized size message.
            byte[] buffer = new byte[1024];
            int len = 0;
            int total = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
                total += len;
                if (total > maxbyte) {
                    throw new KDException(String.format(ResManager.loadKDString("文件大小超过最大文件(%1$sMB)限制",
                            "ExcelInvoiceImportUtil_12", "imc-rim-common", new Object[0]), maxMb));
                }
            }
            // The whole file is returned in memory; an IOException while reading yields null
            // instead of an exception.
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 查询临时表数据
     *
     * @param dataMap
     * @param errMap
     * @return
     */
    public List<String> queryTempData(Map<String, List<RowValue>> dataMap, Map<String, String> errMap, String batchNo) {
        // Up to 200 invoice-level rows are read, and then the detail rows whose rowkey matches one
        // of them. queryInvoice uses no offset, so calling this again returns the same rows until
        // they are removed through deleteTempData with the returned keys.
        int pageNo = 200;
        List<String> rowKeyList = new ArrayList<>(pageNo);
        List<RowValue> listRwoValue = new ArrayList<>(pageNo);
        DynamicObjectCollection collect = queryInvoice(batchNo, pageNo);
        for (DynamicObject obj : collect) {
            rowKeyList.add(obj.getString("rowkey"));
            listRwoValue.add(createRowValue(obj, errMap));
        }
        // Invoice rows go under "INVOICE" and their details under "DETAIL", replacing any lists
        // already stored under those keys.
        dataMap.put("INVOICE", listRwoValue);
        List<RowValue> detailRwoValue = new ArrayList<>(pageNo);
        DynamicObjectCollection detailList = queryDetail(batchNo, rowKeyList);
        for (DynamicObject obj : detailList) {
            detailRwoValue.add(createRowValue(obj, errMap));
        }
        dataMap.put("DETAIL", detailRwoValue);
        return rowKeyList;
    }

    /**
     * 查询临时表数据_供销抵扣用
     *
     * @param dataMap
     * @param errMap
     * @return
     */
    public List<String> queryTempDataDecord(Map<String, List<RowValue>> dataMap, Map<String, String> errMap, String batchNo, String excelType) {
        // Up to 1000 rows are read, with no separate detail query on this path.
        int pageNo = 1000;
        List<String> rowKeyList = new ArrayList<>(pageNo);
        DynamicObjectCollection collect = queryInvoiceDecord(batchNo, pageNo, excelType);
        for (DynamicObject obj : collect) {
            String datatype = obj.getString("datatype");
            rowKeyList.add(obj.getString("rowkey"));
            // Rows are grouped by their stored datatype (for example "deduct" or "customs"), and
            // are appended to any list already held under that key.
            dataMap.computeIfAbsent(datatype, k -> new ArrayList<>()).add(createRowValue(obj, errMap));
        }
        return rowKeyList;
    }

    /**
     * 删除数据
     *
     * @param rowKeyList
     */
    public void deleteTempData(String batchNo, List<String> rowKeyList) {
        // Both filters apply together, so only rows of this batch with a listed rowkey are
        // deleted.
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        QFilter filter1 = new QFilter("rowkey", "in", rowKeyList);
        DeleteServiceHelper.delete("rim_import_temp", new QFilter[] {filter2, filter1});
    }

    /**
     * 创建行值对象
     *
     * @param obj
     * @param errMap
     * @return
     */
    private RowValue createRowValue(DynamicObject obj, Map<String, String> errMap) {
        // data_tag holds a JSON array of cells, each with i (column index), v (value), k (field
        // code), n (field name), s (status) and m (message).
        List<CellValue> cellList = new ArrayList<>(32);
        RowValue rowValue = new RowValue();
        rowValue.setRowIndex(obj.getInt("rowid"));
        rowValue.setSheetName(obj.getString("sheetname"));
        JSONArray array = JSONArray.parseArray(obj.getString("data_tag"));
        for (int i = 0; i < array.size(); i++) {
            JSONObject cell = array.getJSONObject(i);
            CellValue cellValue = new CellValue(rowValue.getRowIndex(), cell.getIntValue("i"), cell.getString("v"));
            cellValue.setFieldCode(cell.getString("k"));
            cellValue.setFieldName(cell.getString("n"));
            cellList.add(cellValue);
            // A cell with status "0" marks the whole row as not right. It adds an error keyed by
            // the localized sheet, row and column text, and a later cell with the same key
            // overwrites the message.
            if ("0".equals(cell.getString("s"))) {
                rowValue.setRight(false);
                errMap.put(String.format(ResManager.loadKDString("工作表 %1$s第%2$s行%3$s列", "ExcelInvoiceImportUtil_13",
                		"imc-rim-common", new Object[0]),
                		rowValue.getSheetName(), rowValue.getRowIndex(), cellValue.getCellIndex()),
                        cell.getString("m"));
            }
        }
        rowValue.setCellList(cellList);
        return rowValue;
    }

    /**
     * 查询发票表数据
     *
     * @return
     */
    private DynamicObjectCollection queryInvoice(String batchNo, int pageNo) {
        // Only invoice and hgjk rows, the header kinds produced by getSheetType, are selected.
        // They are capped at pageNo with no sort order.
        QFilter filter1 = new QFilter("datatype", "in", "invoice,hgjk".split(","));
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_import_temp",
                "id,rowid,rowkey,status,sheetname,errormsg,data_tag",
                new QFilter[] {filter1, filter2}, "", pageNo);
        return collect;
    }
    /**
     * 查询发票表数据_供销抵扣发票查询用
     *
     * @return
     */
    private DynamicObjectCollection queryInvoiceDecord(String batchNo, int pageNo, String excelType) {
        QFilter filter1 = null;
        // Each datatype set matches the types parseTaxFileDeduct can assign for that import kind,
        // so authentication rows and deduct rows of one batch are read separately.
        if ("import_authenticate_excel".equals(excelType)) {
            filter1 = new QFilter("datatype", "in", "customs,withholdremit,auth".split(","));
        } else {
            filter1 = new QFilter("datatype", "in", "deduct,hkjk_deduct,dkdj_deduct".split(","));
        }

        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_import_temp",
                "id,rowid,rowkey,status,sheetname,errormsg,data_tag,datatype",
                new QFilter[] {filter1, filter2}, "", pageNo);
        return collect;
    }

    /**
     * 查询明细表数据
     *
     * @param invoiceList
     * @return
     */
    private DynamicObjectCollection queryDetail(String batchNo, List<String> invoiceList) {
        // The datatypes are the detail kinds produced by getSheetType. They are sorted by rowkey
        // then rowid so each invoice's lines stay together and in sheet order, and no row cap
        // applies.
        QFilter filter1 = new QFilter("datatype", "in",
                "items,air_train_items,motor_usedcar_items,hgjk_items".split(","));
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        QFilter filter3 = new QFilter("rowkey", "in", invoiceList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_import_temp",
                "id,rowid,rowkey,status,sheetname,errormsg,data_tag",
                new QFilter[] {filter1, filter2, filter3}, "rowkey,rowid");
        return collect;
    }

    /**
     * 获取Sheet类型
     *
     * @param sheetName
     * @return
     */
    private String getSheetType(String sheetName, boolean hgjkFlag) {
        // Names are tested with contains in this order, and the first match wins. hgjkFlag only
        // changes the summary-sheet result to hgjk_items, and a name matching nothing returns null
        // so the caller skips that sheet.
        if (sheetName.contains("发票基础信息")) {
            return "invoice";
        } else if (sheetName.contains("信息汇总表")) {
            if (hgjkFlag) {
                return "hgjk_items";
            }
            return "items";
        } else if (sheetName.contains("海关缴款书基础信息")) {
            return "hgjk";
        } else if (sheetName.contains("航空运输电子客票行程单")
                || sheetName.contains("铁路电子客票")) {
            return "air_train_items";
        } else if (sheetName.contains("机动车销售统一发票")
            || sheetName.contains("二手车销售统一发票")) {
            return "motor_usedcar_items";
        }
        return null;
    }
}
