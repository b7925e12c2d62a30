/*
 * Outputs a fiscal receipt with the shared face, adding check_code as checkCode when the row holds
 * it.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a fiscal receipt.
 */
public class FinancialConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "check_code" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
