/* Stand-in for the kd.bos platform: one row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    /** Null when the field is null, as a database row gives it. */
    public Long getLong(String field) {
        return row.get(field) == null ? null : row.getLong(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return row.get(field) == null ? null : row.getBigDecimal(field);
    }

}
