package kd.imc.rim.common.constant;

/**
 * Field names, ext_info keys and values used when invoices are saved.
 */
public class InvoiceSaveConstant {

    /** Deduction flag field of rim_invoice and of the per-type invoice entities. */
    public static final String FIELD_DEDUCTION_FLAG = "deduction_flag";

    /**
     * ext_info key of the deduction flag the system set. ExpenseService looks for it with
     * indexOf, so no other ext_info key may contain it.
     */
    public static final String EXT_DEDUCTION_FLAG = "deductionFlag";

    /** ext_info key of the deduction flag taken from a bill. */
    public static final String EXT_BILL_DEDUCTION_FLAG = "billDeductionFlag";

    /** ext_info key of the invoice source given by the business system. */
    public static final String EXT_INVOICE_RESOURCE = "invoiceResource";

    /** The "from" of an expense update started by an invoice save; it keeps the invoice's delete value. */
    public static final String INVOICE_SAVE_FROM_VALUE = "invoice_save";
}
