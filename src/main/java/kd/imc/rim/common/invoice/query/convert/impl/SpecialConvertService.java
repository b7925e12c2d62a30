package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a VAT special invoice, paper or electronic: the face of an ordinary one (deducted,
 * which the type decides).
 */
public class SpecialConvertService extends OrdinaryConvertService {
}
