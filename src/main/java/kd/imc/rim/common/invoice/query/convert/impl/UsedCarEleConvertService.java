package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a fully electronic used car sales invoice: the face of the paper one.
 */
public class UsedCarEleConvertService extends UsedCarConvertService {
}
