package kd.imc.rim.common.invoice.save;

/**
 * What an invoice save gives back: the invoice's serial number and the id of its rim_invoice row.
 */
public class InvoiceSaveResult {

    private final String serialNo;

    private final Object mainId;

    public InvoiceSaveResult(String serialNo, Object mainId) {
        this.serialNo = serialNo;
        this.mainId = mainId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    /** The rim_invoice id, a Long. */
    public Object getMainId() {
        return mainId;
    }
}
