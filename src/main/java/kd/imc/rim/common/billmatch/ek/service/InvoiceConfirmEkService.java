package kd.imc.rim.common.billmatch.ek.service;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票确认服务
 */
public interface InvoiceConfirmEkService {

    /**
     * 点击按钮前执行的方法
     * @param itemKey 按钮标识
     * @param plugin 表单插件 AbstractFormPlugin
     * @return true 执行点击按钮逻辑；false不执行点击按钮逻辑
     */
    default boolean beforeItemClick(String itemKey, AbstractFormPlugin plugin){
        // Returning true lets the button's own click logic run. The default implementation
        // inherits this behavior unchanged.
        return true;
    }

}
