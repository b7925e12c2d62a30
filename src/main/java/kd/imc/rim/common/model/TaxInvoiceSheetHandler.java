/*
 * Reads a worksheet the same way but more simply: row 0 is always the header and every later row
 * is data, with no default values, taxpayer row or special field handling. POI calls startRow,
 * cell and endRow for each row, then endSheet. cell maps values through the column-to-field map
 * built from row 0, and endRow buffers rows whose invoice key is not empty. saveRow writes the
 * buffer to rim_import_temp every 200 rows and again at the end of the sheet.
 */
package kd.imc.rim.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

public class TaxInvoiceSheetHandler implements XSSFSheetXMLHandler.SheetContentsHandler
{
    private String[] keyArray = { "invoiceCode", "invoiceNo", "eleInvoiceNo"};

    /** sheet类型 **/
    private String sheetType;

    /** 批次号 **/
    private String batchNo;

    /** 表头 map，[1,"发票代码 *"], 其中1表示列号，"发票代码 *"表示excel表格的列名 **/
    private Map<Integer, String> head = new LinkedHashMap<>();

    /** 映射信息map，[1,"invoicecode"]，其中1表示列号，"invoicecode"表示列名对应的字段编码 **/
    private Map<Integer, String> fieldConfigMap = new HashMap<>(16);

    /** 当前sheet的读取的行数据 **/
    private List<RowInfo> data = new ArrayList<>(64);

    /** 当前行的map, [{"k":"invoicecode","v":"12220","s":1},{"k":"invoiceno","v":"12220","s":1}] **/
    private List<Map<String, String>> currentRow;

    private String sheetName;

    /**
     * isHead is true only while row 0 is read; isRight is reset at each row start and decides the
     * saved status.
     */
    boolean isHead = false;
    boolean isRight = true;


    public TaxInvoiceSheetHandler(String sheetName, String batchNo, String sheetType)
    {
        this.sheetType = sheetType;
        this.batchNo = batchNo;
        this.sheetName = sheetName;
    }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName)
    {
        // ignore
    }

    @Override
    public void startRow(int rowNum)
    {
        // Only row 0 is treated as the header, so the field names must be in the sheet's first
        // row.
        isHead = (rowNum < 1);
        // 每处理200行保存一次
        if (rowNum % 200 == 0)
        {
            // Flushes before rows 200, 400 and so on. At row 0 the buffer is still empty and
            // nothing is saved.
            saveRow(data);
        }
        isRight = true;
        currentRow = new ArrayList<>(16);
    }

    @Override
    public void endRow(int rowNum)
    {
        // Every non-header row is considered, even a blank one, but only a row with a non-empty
        // key is buffered.
        if (!isHead)
        {
            String rowKey = getUintKey();
            if (!StringUtils.isEmpty(rowKey))
            {
                RowInfo info = new RowInfo(sheetType, rowNum, rowKey, batchNo, currentRow);
                info.setRight(isRight);
                data.add(info);
            }
        }
    }

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment)
    {
        if (cellReference == null)
        {
            // ignore
        }
        else
        {
            // Zero-based column index; "AB13" gives 27, matching the keys stored from the header
            // row.
            int columnIndex = this.getColumnIndex(cellReference);
            if (isHead)
            {
                String fieldName = ExcelInvoiceImportUtil.invoiceCell2Name(formattedValue, sheetType);

                head.put(columnIndex, formattedValue); // 读入配置表头
                fieldConfigMap.put(columnIndex, fieldName);
            } else {
                // Columns with no header mapping give null and their cells are skipped.
                String fieldCode = fieldConfigMap.get(columnIndex);
                if (StringUtils.isNotEmpty(fieldCode))
                {
                    // eg: cell{k=invoicecode,v=1212211,s=1 }
                    String cellVal = formattedValue;
                    StringBuilder errorMsg = new StringBuilder();
                    // Each stored cell has the field code as k, the formatted text as v, an empty
                    // m, the column index as i, and s set to "1".
                    Map<String, String> cell = new HashMap<>(4);
                    cell.put("k", fieldCode);
                    cell.put("v", cellVal);
                    cell.put("m", errorMsg.toString());
                    cell.put("i", columnIndex + "");
                    cell.put("s", "1");
                    currentRow.add(cell);
                }
            }
        }
    }

    @Override
    public void endSheet()
    {
        // Must run at the end of the sheet, or rows after the last 200-row boundary are lost.
        saveRow(data); // 当sheet结束时候，保存缓冲的数据
    }

    /**
     * 将导入信息保存在rim_import_temp单据上
     * 
     * @param data
     */
    private void saveRow(List<RowInfo> data)
    {
        // Writes one rim_import_temp record per buffered row, with status "0" when the row is not
        // right. The buffer is cleared only after the save call returns.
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
        String[] valArray = new String[keyArray.length];
        // The last cell with a given key wins. A non-empty electronic number is preferred over
        // code plus number.
        for (Map<String, String> map : currentRow)
        {
            for (int i = 0; i < keyArray.length; i++)
            {
                String val = getInvoiceKeyValue(map, keyArray[i]);
                if (val != null)
                {
                    valArray[i] = val;
                }
            }
        }
        if (!StringUtils.isEmpty(valArray[2])) // 电子发票号码
        {
            return StringUtils.trimToEmpty(valArray[2]);
        }
        return StringUtils.trimToEmpty(valArray[0]) + StringUtils.trimToEmpty(valArray[1]);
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
        // Returns null on a key mismatch so earlier values survive; a value shorter than three
        // characters returns an empty string.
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
        // Base-26 conversion from the right: "AB" gives 2 + 1×26 = 28, minus 1 is 27.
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
        // Removes digits only, so "AB13" becomes "AB".
        return cellReference.replaceAll("[0-9]", "");
    }

}
