package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceQueryEkService;

/**
 * 默认实现：未配置扩展时使用
 */
public class InvoiceQueryEkServiceImpl implements InvoiceQueryEkService {
}
