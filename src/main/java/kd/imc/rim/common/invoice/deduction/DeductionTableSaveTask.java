/*
 * Saves one downloaded invoice on a worker thread. It installs the caller's request context and
 * picks the save service from the invoice's type. It then asks DeductionDownService whether the
 * stored copy may be overwritten, fills the e-tax number, org and user, and saves. It answers
 * FALSE for an unsupported type, a refused update or a runtime failure, and TRUE only after the
 * save returns.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

import org.apache.commons.lang3.tuple.Pair;

/** Saves one invoice downloaded from a deduction channel (standard invoice JSON) for the org. */
public class DeductionTableSaveTask implements Callable<Boolean> {

    private static final Log LOGGER = LogFactory.getLog(DeductionTableSaveTask.class);

    private final RequestContext rc;
    private final JSONObject invoice;
    private final Long orgId;
    private final String userId;

    public DeductionTableSaveTask(RequestContext rc, JSONObject invoice, Long orgId, String userId) {
        this.rc = rc;
        this.invoice = invoice;
        this.orgId = orgId;
        this.userId = userId;
    }

    @Override
    public Boolean call() {
        // Runs first so the tenant used by the stored-invoice lookups and by the save is the
        // submitter's, not whatever the pool thread last held.
        RequestContext.copyAndSet(rc);
        try {
            InvoiceSaveService service = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            if (service == null) {
                LOGGER.info("下载发票类型不支持:{}", invoice.getString("invoiceType"));
                return Boolean.FALSE;
            }
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(service.getInvoiceType());
            Pair<Boolean, String> update = DeductionDownService.isUpdateDownInvoice(service, invoiceType, invoice);
            if (!update.getLeft()) {
                LOGGER.info("下载发票不更新:{},{}", invoice.getString("invoiceNo"), update.getRight());
                return Boolean.FALSE;
            }
            // Called for its change to invoice: a fully-digital invoice without a code gets its
            // number as etaxInvoiceNo before the save.
            DeductionDownService.handleTaxFullInvoice(service, invoice);
            invoice.putIfAbsent("orgId", orgId);
            // Only an all-digit id becomes rim_user: "1001" gives 1001L, while null or "admin"
            // leaves it unset; a digit string too long for a long throws and ends in the catch
            // below.
            if (userId != null && userId.matches("\\d+")) {
                invoice.putIfAbsent("rim_user", Long.valueOf(userId));
            }
            service.save(invoice);
            return Boolean.TRUE;
        } catch (RuntimeException e) {
            LOGGER.error("下载发票保存失败:" + invoice.getString("invoiceNo"), e);
            return Boolean.FALSE;
        }
    }
}
