package kd.imc.rim.common.billmatch.ek.service.impl;

import kd.imc.rim.common.billmatch.ek.service.InvoiceConfirmEkService;

/**
 * 发票确认服务默认实现
 */
public class InvoiceConfirmEkServiceImpl implements InvoiceConfirmEkService {
}
