package kd.imc.rim.common.invoice.deduction.impl;

/**
 * The new tax-disk client: the tax-disk channel's operations, its selection answered through the
 * select-result query of the batch.
 */
public class ShuipanNewDeductService extends AisinoDeductService {

    public ShuipanNewDeductService(Long orgId) {
        super(orgId);
    }
}
