/*
 * Plugs the agricultural handling batch into the shared poller. The query goes to
 * NewEtaxDeductService.agricInvoiceHandleQuery. The rows built for confirmed invoices also carry
 * the partial amount and tax amount. The invoice updates and the status recovery go to
 * DeductInvoiceOperateService.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;

/**
 * Polls e-tax agricultural handling batches (select type "8"): confirmed invoices become handled
 * with their partial amounts, the others leave "handling" ("3") for not handled ("0").
 */
public class NewAsyncAgrichandleService extends AsyncDeductSelectService {

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        return new NewEtaxDeductService(orgId).agricInvoiceHandleQuery(param);
    }

    @Override
    protected void setUpdateInvoiceData(JSONObject example, DynamicObject account, JSONObject success, String deductibleMode) {
        // The base class fills the common fields first; the two partial amounts are added on top
        // and are null when the answer lacks them.
        super.setUpdateInvoiceData(example, account, success, deductibleMode);
        example.put("agric_partial_amount", success.getBigDecimal("agricPartialAmount"));
        example.put("agric_partial_taxamount", success.getBigDecimal("agricPartialTaxAmount"));
    }

    @Override
    protected void updateInvoiceData(String taxNo, JSONArray rows, String deductibleMode) {
        // A null or empty row set creates no operate service.
        if (rows != null && !rows.isEmpty()) {
            new DeductInvoiceOperateService().updateAgricHandleInvoice(rows, deductibleMode, taxNo);
        }
    }

    @Override
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatus) {
        // Nothing to recover means no call.
        if (serialNoStatus != null && !serialNoStatus.isEmpty()) {
            new DeductInvoiceOperateService().updateMainInvoiceHanding(serialNoStatus, "0");
        }
    }
}
