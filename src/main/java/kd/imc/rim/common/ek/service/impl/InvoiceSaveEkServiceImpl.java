package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSaveEkService;

/**
 * 默认实现：未配置扩展时使用
 */
public class InvoiceSaveEkServiceImpl implements InvoiceSaveEkService {
}
