/*
 * Deletes pool invoices by id in three steps: each head's type-specific detail rows by serial
 * number, then the file rows for every serial number found, then the heads. The heads are read
 * first because the serial numbers and types are stored only there; deleting them earlier would
 * leave the detail and file rows with no way to find them.
 */
package kd.imc.rim.common.invoice.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * The invoices kept in the pool: removing them.
 */
public class InputInvoiceDataService {

    /** Deletes the invoices with these rim_invoice ids: the head, the type's detail and the files. */
    public void deleteInvoice(Object[] pks) {
        // A null or empty array returns before any query or delete runs.
        if (pks == null || pks.length == 0) {
            return;
        }
        List<String> serialNos = new ArrayList<>(pks.length);
        for (DynamicObject head : QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type",
                new QFilter("id", "in", pks).toArray())) {
            String serialNo = head.getString("serial_no");
            String entity = InputInvoiceTypeEnum.getEntity(head.getLong("invoice_type"));
            // A type for which getEntity returns null has no detail entity to clear, but its
            // serial number is still collected for the file delete.
            if (entity != null) {
                DeleteServiceHelper.delete(entity, new QFilter("serial_no", "=", serialNo).toArray());
            }
            serialNos.add(serialNo);
        }
        // When no id matched a head, the file delete is skipped; the head delete below still runs
        // with the given ids.
        if (!serialNos.isEmpty()) {
            DeleteServiceHelper.delete("rim_invoice_file", new QFilter("serial_no", "in", serialNos).toArray());
        }
        DeleteServiceHelper.delete("rim_invoice", new QFilter("id", "in", pks).toArray());
    }
}
