/*
 * Outputs an overseas invoice or receipt with the shared face plus currency, party and country
 * columns.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of an overseas invoice or receipt.
 */
public class OverSeaConverService extends GeneralConvertService {

    /**
     * currency_name comes out as currencyName; any of these the row lacks is left out.
     */
    private static final String[] FIELDS = { "currency_name", "buyer_address", "buyer_account", "saler_address", "saler_account", "country", "orientation" };

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
