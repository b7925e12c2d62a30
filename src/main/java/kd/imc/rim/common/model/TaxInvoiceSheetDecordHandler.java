/*
 * Streams one worksheet through Apache POI's event parser and turns each invoice row into a
 * RowInfo saved to rim_import_temp. For each row the parser calls startRow, then cell once per
 * cell, then endRow, and it calls endSheet at the end. These methods share per-row state
 * (currentRow and the row flags) and per-sheet state (the column-to-field map from the header row,
 * the taxpayer pairs read from row 1, and the row buffer). The header row at fieldNameRowNo must
 * be read before any data row, because data cells are mapped through its columns. Buffered rows
 * are saved whenever a row number is a multiple of 200, and once more when the sheet ends.
 */
package kd.imc.rim.common.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

public class TaxInvoiceSheetDecordHandler implements XSSFSheetXMLHandler.SheetContentsHandler
{
    /**
     * getUintKey relies on this order: index 0 is the invoice code, 1 the number and 2 the
     * electronic number.
     */
    private String[] keyArray = {"invoiceCode", "invoiceNo", "eleInvoiceNo"};

    /**
     * sheet类型
     */
    private String sheetType;

    /**
     * 批次号 *
     */
    private String batchNo;

    /**
     * 表头 map，[1,"发票代码 *"], 其中1表示列号，"发票代码 *"表示excel表格的列名
     */
    private Map<Integer, String> head = new LinkedHashMap<>();

    /**
     * 映射信息map，[1,"invoicecode"]，其中1表示列号，"invoicecode"表示列名对应的字段编码
     */
    private Map<Integer, String> fieldConfigMap = new HashMap<>(16);

    /**
     * 当前sheet的读取的行数据
     */
    private List<RowInfo> data = new ArrayList<>(64);

    /**
     * 当前行的map, [{"k":"invoicecode","v":"12220","s":1},{"k":"invoiceno","v":"12220","s":1}]
     */
    private List<Map<String, String>> currentRow;

    private String sheetName;

    // 是否读入发票头行标志
    boolean isHead = false;
    // 数据是否正确，有一个字段不正确，即判定为不正确
    boolean isRight = true;

    private String excelType;

    private JSONObject defaultInvoice;

    private int invoiceStart;

    private int fieldNameRowNo;

    private boolean dataBegin = false;

    /**
     * Filled only from row 1 of "import_authenticate_excel" sheets. It is checked and copied into
     * defaultInvoice when row invoiceStart begins.
     */
    private Map<String, String> secondRowKeyValues = new LinkedHashMap<>(); // 第二行 key-值 对应

    private boolean isSecondRow = false;

    /**
     * Column of the previous cell in row 1, used to tell whether a value sits directly right of
     * its label. It is reset to -1 at each row start.
     */
    private int currentColumnIndex = -1;

    private String previousFieldCode = null;

    /**
     * 文件参数，含所选组织税号 taxNoInput
     */
    private JSONObject fileParam;

    /**
     * Cleared once a data row has a cell mapped to "notDeductibleType". After that, checkFlag
     * values no longer set hasCheckedFlag.
     */
    private boolean checkNotDeductibleType;

    private boolean hasCheckedFlag = false;

    /**
     * Set after an "invoiceNo" cell is stored. The next "invoiceNo" cell in the same row is
     * skipped and the flag cleared, so with three such columns the first and third are kept.
     */
    private boolean hasInvoiceNo = false;

    public TaxInvoiceSheetDecordHandler(String sheetName, String batchNo, String sheetType, String excelType, JSONObject defaultInvoice,
        int invoiceStart, int fieldNameRowNo, JSONObject fileParam, boolean checkNotDeductibleType) {
        this.sheetType = sheetType;
        this.batchNo = batchNo;
        this.sheetName = sheetName;
        this.excelType = excelType;
        this.defaultInvoice = defaultInvoice;
        this.invoiceStart = invoiceStart;
        this.fieldNameRowNo = fieldNameRowNo;
        this.fileParam = fileParam;
        this.checkNotDeductibleType = checkNotDeductibleType;
    }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName)
    {
        // ignore
    }

    @Override
    public void startRow(int rowNum)
    {
        // Row numbers from the parser are zero-based. The header is recognised only when the row
        // number matches fieldNameRowNo exactly.
        isHead = (rowNum == fieldNameRowNo); // 字段名所在行为表头
        isSecondRow = rowNum == 1 && this.excelType.equals("import_authenticate_excel");
        // 每处理200行保存一次
        if (rowNum % 200 == 0)
        {
            // Flushes before rows 0, 200, 400 and so on, so the buffer never holds more than 200
            // rows. At row 0 the buffer is empty and saveRow does nothing.
            saveRow(data); // 保存excel导入信息
        }
        isRight = true;
        dataBegin = rowNum >= invoiceStart;
        // The taxpayer check runs once, as the first data row starts, so row 1 must already have
        // been parsed. A missing or empty buyerTaxNo, buyerName or taxPeriod, or a buyerTaxNo that
        // differs from fileParam's taxNoInput, stops the import with MsgException.
        if (rowNum == invoiceStart && this.excelType.equals("import_authenticate_excel")) {
            if (secondRowKeyValues.isEmpty()) {
                throw new MsgException("0001", ResManager.loadKDString("统计确认发票数据导入--纳税人信息没有对应", "ExcelInvoiceUploadHelper_23", "imc-rim-common", new Object[0]));
            }
            boolean isOK = Stream.of("buyerTaxNo", "buyerName", "taxPeriod").allMatch(key -> secondRowKeyValues.containsKey(key) && StringUtils.isNotEmpty(secondRowKeyValues.get(key)));
            if (!isOK)
                throw new MsgException("0001", ResManager.loadKDString("统计确认发票数据导入--纳税人信息没有对应", "ExcelInvoiceUploadHelper_23", "imc-rim-common", new Object[0]));

            if (!(secondRowKeyValues.get("buyerTaxNo").equals(this.fileParam.getString("taxNoInput")))) {
                throw new MsgException("0003", ResManager.loadKDString("购方税号和所选组织税号不一致，请检查。", "DeductInvoiceImportPlugin_10", "imc-rim-common", new Object[0]));
            }
            // These are copied into defaultInvoice so that the loop below adds them to every data
            // row.
            this.defaultInvoice.put("buyerTaxNo", secondRowKeyValues.get("buyerTaxNo"));
            this.defaultInvoice.put("buyerName", secondRowKeyValues.get("buyerName"));
            this.defaultInvoice.put("taxPeriod", secondRowKeyValues.get("taxPeriod"));
        }
        currentRow = new ArrayList<>(16);
        // 每行处理的第一个单元格，绑定全局参数，如开票组织id，默认发票属性信息等，为excel中的固定信息
        if (dataBegin) {
            // Each default entry becomes a cell tagged "defaut" with the row number in "i". The
            // values are cast to String, so a non-String value throws ClassCastException.
            for (Map.Entry<String, Object> entry : defaultInvoice.entrySet()) {
                String key = entry.getKey();
                String value = (String)entry.getValue();
                Map<String, String> cell = new HashMap<>(4);
                cell.put("k", key);
                cell.put("v", value);
                cell.put("m", "defaut");
                cell.put("i", rowNum + "");
                cell.put("s", "1");
                currentRow.add(cell);
            }
            // The extra "row" cell keeps the parser row number in the saved JSON; for example, row
            // 5 gives k "row" and v "5".
            Map<String, String> cell = new HashMap<>(4);
            cell.put("k", "row");
            cell.put("v", rowNum + "");
            cell.put("m", "defaut");
            cell.put("i", rowNum + "");
            cell.put("s", "1");
            currentRow.add(cell);
            hasInvoiceNo = false;
        }
        currentColumnIndex = -1;
        previousFieldCode = null;
    }

    @Override
    public void endRow(int rowNum)
    {
        // 到达数据开始行后，处理正式数据
        if (dataBegin) {
            // Rows before invoiceStart are never buffered. A row whose key comes out empty is
            // dropped without being saved, for example one with no electronic number and no code
            // or number of at least three characters.
            String rowKey = getUintKey(); // 获取 发票代码+发票号码
            if (StringUtils.isEmpty(rowKey)) {
                // 不处理
            } else {
                RowInfo info = new RowInfo(sheetType, rowNum, rowKey, batchNo, currentRow);
                info.setRight(isRight);
                data.add(info); // 缓存excel导入信息 ：包含 rowkey、batchno、sheetType、excelRowNum
            }
        }
    }

    /**
     * cellReference(A1),formattedValue(xxxx)
     */
    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment)
    {
        if (cellReference == null)
        {
            // ignore
        }
        else
        {
            // Column letters become a zero-based index, so "C7" gives 2, matching the keys of
            // fieldConfigMap.
            int columnIndex = this.getColumnIndex(cellReference);
            if (isHead) {
                // 表头行处理
                String fieldName = ExcelInvoiceImportUtil.invoiceCell2Name(formattedValue, sheetType);
                // The header text is mapped to a field code by
                // ExcelInvoiceImportUtil.invoiceCell2Name. A later header cell in the same column
                // replaces an earlier one.
                head.put(columnIndex, formattedValue); // 读入配置表头
                fieldConfigMap.put(columnIndex, fieldName);
            } else if (isSecondRow) { // 第1行，为了获取 纳税人信息
                // Row 1 holds label/value pairs. A non-empty cell directly right of a non-empty
                // cell is stored as the value of the left cell's field code, for example a label
                // in B2 and its value in C2. Every non-empty cell also becomes the next candidate
                // label.
                if (StringUtils.isNotEmpty(formattedValue)) {
                    if (previousFieldCode != null && currentColumnIndex == getColumnIndex(cellReference) - 1) {
                        secondRowKeyValues.put(previousFieldCode, formattedValue);
                    }
                    previousFieldCode = ExcelInvoiceImportUtil.invoiceCell2Name(formattedValue, sheetType);
                }
                // Updated for every cell passed in, so a gap column between a label and its value
                // breaks the pair.
                currentColumnIndex = columnIndex;
            } else if (dataBegin) {
                // A cell in a column with no header mapping gets a null code and is not stored.
                String fieldCode = fieldConfigMap.get(columnIndex); // fieldCode=key ：field
                if (checkNotDeductibleType && "notDeductibleType".equals(fieldCode)) {
                    checkNotDeductibleType = false;
                }
                // Returns before the cell is stored, which drops this second invoice number.
                if ("invoiceNo".equals(fieldCode) && hasInvoiceNo) {
                    hasInvoiceNo = false;
                    return;
                }
                if (StringUtils.isNotEmpty(fieldCode)) {
                    String cellVal = formattedValue; // cellVal=value:初始值为 formattedValue
                    StringBuilder errorMsg = new StringBuilder();
                    // Both time codes pass through the two swaps and end as "selectTime". With the
                    // blocks below, each such cell is stored under both "selectAuthenticateTime"
                    // and "selectTime" with the same value.
                    if ("selectTime".equals(fieldCode)) {
                        fieldCode = "selectAuthenticateTime";
                    }
                    if ("selectAuthenticateTime".equals(fieldCode)) {
                        fieldCode = "selectTime";
                    }
                    // A total tax amount column also fills "taxAmount" with the same value, stored
                    // ahead of the "totalTaxAmount" cell.
                    if ("totalTaxAmount".equals(fieldCode)) {
                        Map<String, String> cell = new HashMap<>(4);
                        cell.put("k", "taxAmount"); // 添加一个key=taxAmount 的元素
                        cell.put("v", cellVal);
                        cell.put("m", "");
                        cell.put("i", columnIndex + "");
                        cell.put("s", "1");
                        currentRow.add(cell);
                    }

                    if (checkNotDeductibleType && "checkFlag".equals(fieldCode) && !hasCheckedFlag) {
                        if ("是".equals(formattedValue)) {
                            hasCheckedFlag = true; // checkFlag已勾选
                        }
                    }
                    // A buyer tax number in a data cell must equal fileParam's taxNoInput;
                    // otherwise the whole import stops with MsgException.
                    if ("buyerTaxNo".equals(fieldCode) && !this.fileParam.getString("taxNoInput").equals(cellVal))
                    {
                        throw new MsgException("0003", ResManager.loadKDString("购方税号和所选组织税号不一致，请检查。", "ExcelInvoiceImportUtil_2", "imc-rim-common", new Object[0]));
                    }
                    if ("selectTime".equals(fieldCode)) {
                        Map<String, String> cell = new HashMap<>(4);
                        cell.put("k", "selectAuthenticateTime");
                        cell.put("v", cellVal);
                        cell.put("m", "");
                        cell.put("i", columnIndex + "");
                        cell.put("s", "1");
                        currentRow.add(cell);
                    }
                    if ("selectAuthenticateTime".equals(fieldCode)) {
                        Map<String, String> cell = new HashMap<>(4);
                        cell.put("k", "selectTime");
                        cell.put("v", cellVal);
                        cell.put("m", "");
                        cell.put("i", columnIndex + "");
                        cell.put("s", "1");
                        currentRow.add(cell);
                    }
                    // Each mapped cell is stored with an empty "m" and "s" set to "1". Here "i" is
                    // the column index, whereas default cells carry the row number in "i".
                    Map<String, String> cell = new HashMap<>(4);
                    cell.put("k", fieldCode);
                    cell.put("v", cellVal);
                    cell.put("m", errorMsg.toString());
                    cell.put("i", columnIndex + "");
                    cell.put("s", "1");
                    currentRow.add(cell);
                }
                if ("invoiceNo".equals(fieldCode)) {
                    hasInvoiceNo = true;
                }
            }
        }
    }

    @Override
    public void endSheet()
    {
        // The parser must call this at the end of the sheet, or rows buffered after the last
        // 200-row boundary are never saved.
        saveRow(data); // 当sheet结束时候，保存缓冲的数据
    }

    /**
     * 将导入信息保存在rim_import_temp单据上
     * 
     * @param data
     */
    private void saveRow(List<RowInfo> data)
    {
        // Builds one rim_import_temp record per buffered row and saves them all in one call. The
        // buffer is cleared only after the save returns, so if the save throws, the rows stay
        // buffered.
        if (data.size() > 0)
        {
            List<DynamicObject> list = new ArrayList<>(data.size());
            for (RowInfo info : data)
            {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_import_temp");
                obj.set("batchno", batchNo);
                obj.set("datatype", sheetType);
                obj.set("rowkey", info.getRowKey());
                obj.set("rowid", info.getRowId());
                obj.set("status", "1");
                obj.set("errormsg", "");
                obj.set("sheetname", sheetName);
                obj.set("createtime", new Date());
                if (!info.isRight())
                {
                    obj.set("status", "0");
                }
                // The row's cells are stored in data_tag as a JSON array of the k/v/m/i/s maps.
                obj.set("data_tag", SerializationUtils.toJsonString(info.getCellInfoMap()));
                list.add(obj);
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));
            data.clear();
        }
    }

    /**
     * 获取键：电子发票号码不为空取电子发票号码，否则取 发票代码 + 发票号码
     * 
     * @return
     */
    private String getUintKey()
    {
        String[] valArray = new String[keyArray.length]; // 0: invoiceCode 1:invoiceNo 2： eleInvoiceNo
        // A later cell with the same key overwrites an earlier one, so the last occurrence in the
        // row wins. Default cells come first, so sheet columns override default values for the
        // same key.
        for (Map<String, String> map : currentRow)
        {
            for (int i = 0; i < keyArray.length; i++)
            {
                String val = getInvoiceKeyValue(map, keyArray[i]);
                if (val != null) // 当前单元格匹配该key
                {
                    valArray[i] = val;
                }
            }
        }
        // For example, an eleInvoiceNo of "  ABC123 " gives "ABC123". With no electronic number,
        // code "044001" and number "12345678" give "04400112345678".
        if (!StringUtils.isEmpty(valArray[2])) // 电子发票号码 不为空取 电子发票号码
        {
            return StringUtils.trimToEmpty(valArray[2]);
        }
        return StringUtils.trimToEmpty(valArray[0]) + StringUtils.trimToEmpty(valArray[1]); // 其次取 发票代码+发票号码
    }

    /**
     * 获取单元格中指定key的值，key不匹配返回null，值长度不足3返回空串
     * 
     * @param map
     * @param datakey
     * @return
     */
    private String getInvoiceKeyValue(Map<String, String> map, String datakey)
    {
        // Values shorter than three characters count as empty, so "12" adds nothing to the key. A
        // key mismatch returns null so the caller keeps any earlier value.
        String k = map.get("k");
        if (datakey.equals(k))
        {
            String val = map.get("v");
            if (val == null)
            {
                return "";
            }
            if (val.length() < 3)
            {
                return "";
            }
            return val.trim();
        }
        return null;
    }

    /**
     * 获取当前单元格的列号
     * 
     * @param cellReference
     * @return
     */
    private int getColumnIndex(String cellReference)
    {
        // Converts base 26 starting from the rightmost letter: "AB" gives B=2 plus A=1×26, which
        // is 28, minus 1 is 27; "A" gives 0. This works only for upper-case letters.
        String colStr = getColumnNo(cellReference);
        int result = 0;
        int length = colStr.length();
        for (int i = 0; i < length; i++)
        {
            char ch = colStr.charAt(length - i - 1);
            int num = ch - 'A' + 1;
            num *= Math.pow(26, i);
            result += num;
        }

        return result - 1; // 0,1.....
    }

    /**
     * 获取列字母，如 "AB13" -> "AB"
     * 
     * @param cellReference
     * @return
     */
    private String getColumnNo(String cellReference)
    {
        // Strips digits only, so "AB13" becomes "AB".
        return cellReference.replaceAll("[0-9]", "");
    }

}
