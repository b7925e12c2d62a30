/* Stand-in for the kd.bos platform: one row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public String getString(String field) {
        return row.getString(field);
    }

    /** Null when the field is null, as a database row gives it. */
    public Long getLong(String field) {
        return row.get(field) == null ? null : row.getLong(field);
    }

    public Integer getInteger(String field) {
        return row.get(field) == null ? null : row.getInt(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return row.get(field) == null ? null : row.getBigDecimal(field);
    }

    public Date getDate(String field) {
        return row.getDate(field);
    }
}
