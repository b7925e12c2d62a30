package kd.imc.rim.common.invoice.query.convert.impl;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Output of a fully electronic railway ticket: the face of a train ticket, with its business type
 * and tax rate.
 */
public class TrainEleConvertService extends TrainConvertService {

    private static final String[] FIELDS = { "eticket_no", "business_type", "tax_rate" };

    @Override
    protected String[] getTypeFields() {
        return ArrayUtils.addAll(super.getTypeFields(), FIELDS);
    }
}
