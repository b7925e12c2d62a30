package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of an electronic toll invoice: the face of a VAT ordinary invoice; the passages are its
 * lines.
 */
public class TollConvertService extends OrdinaryConvertService {
}
