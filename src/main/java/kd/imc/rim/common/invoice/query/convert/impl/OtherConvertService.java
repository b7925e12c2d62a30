package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of an invoice of another kind.
 */
public class OtherConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "title", "page_num" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
