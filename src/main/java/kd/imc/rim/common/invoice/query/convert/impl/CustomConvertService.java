package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a customs import VAT payment certificate; its goods lines are the taxed items.
 */
public class CustomConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "custom_declaration_no", "dept_tax_no" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
