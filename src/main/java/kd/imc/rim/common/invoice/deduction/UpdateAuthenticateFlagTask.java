/*
 * Loads the page of invoices and sets the flag on each head and on the detail rows that share its
 * serial number, all inside one transaction. After the commit it writes one invoice log entry
 * listing the page's serial numbers. Both the flag and the time come from the constructor, so each
 * call of a task writes the same values.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Moves one page of invoices (rim_invoice ids) to an authenticate flag after the statistics table
 * was confirmed ("2") or cancelled ("1"), on the head and on the type's detail record; a confirm
 * also stamps the authenticate time.
 */
public class UpdateAuthenticateFlagTask implements Callable<Boolean> {

    private final RequestContext rc;
    private final List<Object> invoiceIds;
    private final String authenticateFlag;
    private final Date operateTime;

    public UpdateAuthenticateFlagTask(RequestContext rc, List<Object> invoiceIds, String authenticateFlag, Date operateTime) {
        this.rc = rc;
        this.invoiceIds = invoiceIds;
        this.authenticateFlag = authenticateFlag;
        this.operateTime = operateTime;
    }

    @Override
    public Boolean call() {
        // The tenant number used for the detail lookup comes from this context.
        RequestContext.copyAndSet(rc);
        DynamicObject[] mains = BusinessDataServiceHelper.load(invoiceIds.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
        // Ids that load nothing give TRUE with no save and no log entry.
        if (mains == null || mains.length == 0) {
            return Boolean.TRUE;
        }
        // One authenticate time for the whole page; a null operateTime falls back to now.
        Date authenticateTime = operateTime == null ? new Date() : operateTime;
        List<String> serialNos = new ArrayList<>(mains.length);
        // TX.required opens or joins a transaction; on any throwable it is marked for rollback and
        // rethrown, so no head or detail of the page keeps the new flag and call() throws instead
        // of answering.
        try (TXHandle h = TX.required()) {
            try {
                for (DynamicObject main : mains) {
                    setFlag(main, authenticateTime);
                    serialNos.add(main.getString("serial_no"));
                    // A type with no detail entity leaves details null, so only the head changes.
                    String entity = InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type_id"));
                    DynamicObject[] details = entity == null ? null
                            : InvoiceQueryService.loadAllBySerialNo(entity, TenantUtils.getTenantNo(), java.util.Collections.singletonList(main.getString("serial_no")));
                    if (details != null && details.length > 0) {
                        for (DynamicObject detail : details) {
                            setFlag(detail, authenticateTime);
                        }
                        SaveServiceHelper.save(details);
                    }
                }
                // Heads are saved after every detail, inside the same transaction.
                SaveServiceHelper.save(mains);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        // Reached only after the transaction closes without error; serial numbers are in load
        // order.
        InvoiceLog.insert("deduct_authenticate", serialNos, "authenticate_flag:" + authenticateFlag);
        return Boolean.TRUE;
    }

    private void setFlag(DynamicObject invoice, Date authenticateTime) {
        invoice.set("authenticate_flag", authenticateFlag);
        // modifytime is always the real clock time, not operateTime.
        invoice.set("modifytime", new Date());
        if ("2".equals(authenticateFlag)) {
            invoice.set("authenticate_time", authenticateTime);
        } else {
            // Any flag other than "2", such as the cancel "1", clears the authenticate time.
            invoice.set("authenticate_time", null);
        }
    }
}
