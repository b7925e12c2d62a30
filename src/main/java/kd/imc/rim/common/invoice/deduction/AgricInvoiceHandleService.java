package kd.imc.rim.common.invoice.deduction;

import java.util.Map;

/**
 * Batch handling of agricultural-product invoices on a channel: the same batching, accounts and
 * "handling" marks as selection; the subclass sends each batch (select type "8").
 */
public abstract class AgricInvoiceHandleService extends DeductSelectService {

    /** The invoices of a sent batch are agriculturally "handling" (agric_handle_status), not selecting. */
    @Override
    public void updateInvoiceSelecting(Map<String, String> serialNoStatus) {
        new DeductInvoiceOperateService().updateMainInvoiceHanding(serialNoStatus, "3");
    }
}
