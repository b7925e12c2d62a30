package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Operation logs: of invoices (rim_invoice_log, one row per serial number) and of bills pulled by
 * the expense side (rim_expense_log).
 */
public class InvoiceLog {

    private static final String INVOICE_LOG = "rim_invoice_log";

    private static final String EXPENSE_LOG = "rim_expense_log";

    private InvoiceLog() {
    }

    /** One row per serial number, with its own info. */
    public static void insert(String type, Map<String, String> infoBySerial) {
        if (infoBySerial == null || infoBySerial.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(infoBySerial.size());
        infoBySerial.forEach((serialNo, info) -> rows.add(newInvoiceLog(type, serialNo, info)));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** One row per serial number, with the same info. */
    public static void insert(String type, List<String> serialNos, String info) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            rows.add(newInvoiceLog(type, serialNo, info));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public static void insert(String type, String serialNo, String info) {
        SaveServiceHelper.save(new DynamicObject[] { newInvoiceLog(type, serialNo, info) });
    }

    /** A row that also names the org and the source (name and collect type) of the operation. */
    public static void insert(String type, String serialNo, String info, Long orgId, String resourceName,
            String collectTypeCode) {
        DynamicObject row = newInvoiceLog(type, serialNo, info);
        if (orgId != null && orgId > 0) {
            row.set("org", orgId);
        }
        row.set("resource", resourceName);
        row.set("collect_type", collectTypeCode);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    /** A log of a bill: its id, number and the content received. */
    public static void insertExpenseLog(String logType, String billId, String billNo, String content) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(EXPENSE_LOG);
        row.set("tenant_no", TenantUtils.getTenantNo());
        row.set("log_type", logType);
        row.set("expense_id", billId);
        row.set("expense_num", billNo);
        row.set("content", content);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    private static DynamicObject newInvoiceLog(String type, String serialNo, String info) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(INVOICE_LOG);
        row.set("tenant_no", TenantUtils.getTenantNo());
        row.set("log_type", type);
        row.set("serial_no", serialNo);
        row.set("info", info);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("create_time", new Date());
        return row;
    }
}
