/* Stand-in for the kd.bos platform: data-set queries on the in-memory store. */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return new DataSet(MemoryStore.query(entity, fields, filters, null, -1));
    }

    /** The rows from index {@code from}, at most {@code length} of them. */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int from, int length) {
        List<DynamicObject> rows = MemoryStore.query(entity, fields, filters, orderBy, -1);
        int start = Math.min(from, rows.size());
        return new DataSet(rows.subList(start, Math.min(rows.size(), start + length)));
    }
}
