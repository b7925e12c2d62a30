/*
 * Holds one imported row: its index, sheet name, cells and a validity flag. Cells are added
 * through the live list that getCellList returns.
 */
package kd.imc.rim.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One imported sheet row with its cells. A row is right until a cell fails validation.
 */
public class RowValue {

    private int rowIndex;
    private String sheetName;
    /**
     * It starts true, so a row with no cells or one never validated counts as right. Only
     * setRight(false) marks it failed.
     */
    private boolean right = true;
    private List<CellValue> cellList = new ArrayList<>();

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }

    public List<CellValue> getCellList() {
        return cellList;
    }

    public void setCellList(List<CellValue> cellList) {
        this.cellList = cellList;
    }
}
