package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a tax payment certificate.
 */
public class TaxProofConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "tax_paid_proof_no" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
