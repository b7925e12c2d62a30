/*
 * Outputs a motor vehicle sales invoice: the shared face plus its vehicle columns.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a motor vehicle sales invoice.
 */
public class MotorConvertService extends GeneralConvertService {

    /**
     * Each column goes out camel-cased, engine_no as engineNo, and only when the row holds it.
     */
    private static final String[] FIELDS = { "machine_no", "vehicle_type", "brand_model", "produce_area", "certificate_no", "engine_no", "vehicle_no", "tax_rate" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
