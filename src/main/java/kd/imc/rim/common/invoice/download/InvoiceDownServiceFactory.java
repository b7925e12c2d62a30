package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.invoice.download.impl.EtaxInputOutInvoiceApplyService;

/**
 * The download channels of the tax numbers.
 */
public class InvoiceDownServiceFactory {

    private InvoiceDownServiceFactory() {
    }

    /** The channel that applies for invoice downloads of the tax number: the invoice cloud's e-tax download. */
    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        return new EtaxInputOutInvoiceApplyService();
    }
}
