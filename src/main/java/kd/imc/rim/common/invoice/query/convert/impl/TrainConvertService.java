/*
 * Outputs a train ticket: the shared face plus trip, passenger and seat columns.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a train ticket.
 */
public class TrainConvertService extends GeneralConvertService {

    /**
     * seat_grade goes out as seatGrade as stored; unlike the air output, no cabin name is added.
     */
    private static final String[] FIELDS = { "train_num", "sequence_no", "passenger_name", "customer_id_no", "station_get_on", "station_get_off", "train_time", "seat_grade" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
