package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a fully electronic motor vehicle sales invoice: the face of the paper one.
 */
public class MotorEleConvertService extends MotorConvertService {
}
