package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/** Polls e-tax select batches. */
public class NewEtaxAsyncDeductSelectService extends AsyncDeductSelectService {

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        return new NewEtaxDeductService(orgId).gxInvoicesQuery(param);
    }
}
