/*
 * Holds one buffered spreadsheet row as the sheet handlers capture it: sheet type, parser row
 * number, invoice key built from the row's cells, import batch, and the cell maps later saved as
 * JSON.
 */
package kd.imc.rim.common.model;

import java.util.List;
import java.util.Map;

class RowInfo
{
    String sheetType;
    int rowId;
    String rowKey;
    /**
     * Each map is one cell with keys "k" (field code), "v" (value), "m", "i" and "s". The
     * constructor keeps the caller's list itself, so later changes to that list show here.
     */
    List<Map<String, String>> cellInfoMap;
    String batchNo;
    /**
     * Stays false until setRight is called; a false value makes saveRow store the row with status
     * "0".
     */
    boolean right;

    public RowInfo(String sheetType, int rowId, String rowKey, String batchNo, List<Map<String, String>> cellInfoMap) {
        this.sheetType = sheetType;
        this.rowId = rowId;
        this.rowKey = rowKey;
        this.cellInfoMap = cellInfoMap;
        this.batchNo = batchNo;
    }

    /** 属性的setter、getter **/

    public String getSheetType()
    {
        return this.sheetType;
    }

    public void setSheetType(String sheetType)
    {
        this.sheetType = sheetType;
    }

    public int getRowId()
    {
        return this.rowId;
    }

    public void setRowId(int rowId)
    {
        this.rowId = rowId;
    }

    public String getRowKey()
    {
        return this.rowKey;
    }

    public void setRowKey(String rowKey)
    {
        this.rowKey = rowKey;
    }

    public List<Map<String, String>> getCellInfoMap()
    {
        return this.cellInfoMap;
    }

    public void setCellInfoMap(List<Map<String, String>> cellInfoMap)
    {
        this.cellInfoMap = cellInfoMap;
    }

    public String getBatchNo()
    {
        return batchNo;
    }

    public void setBatchNo(String batchNo)
    {
        this.batchNo = batchNo;
    }

    public boolean isRight()
    {
        return right;
    }

    public void setRight(boolean right)
    {
        this.right = right;
    }

}
