package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a withholding tax certificate: the face of a tax payment certificate (deducted, which
 * the type decides).
 */
public class WithHoldConvertService extends TaxProofConvertService {
}
