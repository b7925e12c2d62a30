package kd.imc.rim.common.ek;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.ek.service.impl.InvoiceQueryEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSaveEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSelectServiceImpl;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 收票 ek 服务工厂类。Settings group rim_ek names an implementation class per hook (keys invoiceSave,
 * invoiceSelect, invoiceQuery); an empty name, or a class that cannot be created, gives the default.
 */
public class EkServiceFactory {

    private static Log logger = LogFactory.getLog(EkServiceFactory.class);

    private static final String CONFIG_GROUP = "rim_ek";

    /**
     * 发票保存、附件保存及报销关联的 ek 服务
     */
    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        InvoiceSaveEkService service = newInstance("invoiceSave", InvoiceSaveEkService.class);
        return service == null ? new InvoiceSaveEkServiceImpl() : service;
    }

    /**
     * 勾选、入账相关的 ek 服务
     */
    public static InvoiceSelectService getInvoiceSelectService() {
        InvoiceSelectService service = newInstance("invoiceSelect", InvoiceSelectService.class);
        return service == null ? new InvoiceSelectServiceImpl() : service;
    }

    /**
     * 发票查询输出转换的 ek 服务
     */
    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        InvoiceQueryEkService service = newInstance("invoiceQuery", InvoiceQueryEkService.class);
        return service == null ? new InvoiceQueryEkServiceImpl() : service;
    }

    private static <T> T newInstance(String key, Class<T> type) {
        // Read on every call, so a changed class name takes effect without a restart.
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_GROUP);
        String className = StringUtils.trimToEmpty(config.get(key));
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        try {
            return type.cast(Class.forName(className).newInstance());
        } catch (Exception e) {
            logger.error("init class " + className + " error:", e);
            return null;
        }
    }
}
