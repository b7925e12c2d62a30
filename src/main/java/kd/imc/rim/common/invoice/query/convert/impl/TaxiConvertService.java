/*
 * Outputs a taxi ticket with ride times, mileage, plate and place beside the shared face.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a taxi ticket.
 */
public class TaxiConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "time_get_on", "time_get_off", "mileage", "license_plate", "place" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
