package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a fully electronic air itinerary: as the paper one, with its own head fields.
 */
public class AirEleConvertService extends AirConvertService {

    private static final String[] FIELDS = { "eticket_no", "passenger_name", "customer_id_no", "fuel_surcharge",
            "civil_aviation_fund", "insurance_premium", "other_amount", "international_flag", "endorsement" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
