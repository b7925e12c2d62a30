package kd.imc.rim.common.invoice.download;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

/**
 * A channel that downloads a tax number's invoices from the tax authority: dataType "1" the
 * invoices received (input), "2" the invoices issued (output).
 */
public interface InputOutInvoiceApplyService {

    /** Whether the channel downloads invoices of these types (the invoice cloud's codes, comma separated) for the tax number. */
    boolean checkDownCustom(String dataType, String invoiceType, String taxNo);

    /**
     * Applies for the download of the invoices issued between firstDate and endDate; batchNo null
     * gives a new batch. {errcode, description, batchNo}; the batch is logged in rim_down_log.
     */
    JSONObject applyInputOutDownInvoice(String batchNo, String requestId, String invoiceType, String dataType,
            Long orgId, String taxNo, Date firstDate, Date endDate);
}
