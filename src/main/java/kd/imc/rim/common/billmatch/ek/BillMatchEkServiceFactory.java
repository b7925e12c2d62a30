/*
 * Chooses the invoice-confirm service implementation each time it is asked. The "rim_billmatch_ek"
 * configuration is read on every call and its trimmed "invoiceConfirm" entry is taken as a class
 * name. A non-empty name is instantiated reflectively through its no-argument constructor. Any
 * failure to load or build it is logged, and the default InvoiceConfirmEkServiceImpl, which keeps
 * the interface's default behaviour, is returned instead.
 */
package kd.imc.rim.common.billmatch.ek;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.billmatch.ek.model.BillMatchEkServiceConfig;
import kd.imc.rim.common.billmatch.ek.service.InvoiceConfirmEkService;
import kd.imc.rim.common.billmatch.ek.service.impl.InvoiceConfirmEkServiceImpl;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 智能识别 ek 服务工厂类
 */
public class BillMatchEkServiceFactory {

    private static Log logger = LogFactory.getLog(BillMatchEkServiceFactory.class);

    /**
     * 获取发票确认 ek 服务类，未配置或加载失败时使用默认实现
     */
    public static InvoiceConfirmEkService getInvoiceConfirmEkService() {
        BillMatchEkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceConfirm())) {
            try {
                // Each call builds a fresh instance; a class that does not implement the interface
                // fails the cast, which the catch also handles.
                return (InvoiceConfirmEkService) Class.forName(config.getInvoiceConfirm()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getInvoiceConfirm() + " error:", t);
            }
        }
        return new InvoiceConfirmEkServiceImpl();
    }

    private static BillMatchEkServiceConfig getConfig() {
        Map<String, String> map = ImcConfigUtil.getValue("rim_billmatch_ek");
        BillMatchEkServiceConfig config = new BillMatchEkServiceConfig();
        config.setInvoiceConfirm(StringUtils.trimToEmpty(map.get("invoiceConfirm")));
        return config;
    }

}
