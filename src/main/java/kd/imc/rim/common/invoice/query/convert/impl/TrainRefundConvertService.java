package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * Output of a train refund voucher: the face of the ticket it refunds.
 */
public class TrainRefundConvertService extends TrainConvertService {
}
