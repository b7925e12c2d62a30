/*
 * Supplies the five passenger, route and travel-date fields output for a coach or boat ticket.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a coach or boat ticket.
 */
public class TransportProofConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "passenger_name", "customer_id_no", "place_of_departure", "destination", "travel_date" };

    @Override
    protected String[] getTypeFields() {
        // Returns only these fields, without the parent's fields, unlike the electronic train
        // ticket.
        return FIELDS;
    }
}
