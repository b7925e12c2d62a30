package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a used car sales invoice.
 */
public class UsedCarConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "license_plate", "vehicle_type", "brand_model", "vehicle_no", "register_no" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
