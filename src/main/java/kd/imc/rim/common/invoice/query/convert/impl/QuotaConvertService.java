package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a quota invoice: code, number and amount, the head fields only.
 */
public class QuotaConvertService extends GeneralConvertService {
}
