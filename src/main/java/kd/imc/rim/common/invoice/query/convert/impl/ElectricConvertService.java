package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a fully electronic invoice (special, ordinary or toll), all stored alike; the type it
 * is made for stands in when a row carries none.
 */
public class ElectricConvertService extends OrdinaryConvertService {

    public ElectricConvertService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }
}
