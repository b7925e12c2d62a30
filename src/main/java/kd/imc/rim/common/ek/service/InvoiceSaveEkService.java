package kd.imc.rim.common.ek.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票、附件保存及报销关联的扩展点
 */
public interface InvoiceSaveEkService {

    /**
     * 附件保存前执行，对 attach 的修改会随之保存
     * @param attach rim_attach 对象
     * @param fileName 文件名（不含后缀）
     * @param url 文件地址
     * @param channel 来源，如 "pc"
     */
    default void beforeSaveAttach(DynamicObject attach, String fileName, String url, String channel) {
    }

    /**
     * 报销单保存后执行
     * @param expenseInfo billId, billNo, entityId, resource, status
     * @param addSerialList 新关联的发票流水号
     * @param delSerialList 解除关联的发票流水号
     */
    default void afterSaveExpense(Map<String, Object> expenseInfo, List<String> addSerialList,
            List<String> delSerialList) {
    }

    /**
     * 报销单删除后执行
     * @param expenseInfo billId, billNo, entityId, resource, status
     * @param delSerialList 解除关联的发票流水号
     */
    default void afterDelExpense(Map<String, Object> expenseInfo, List<String> delSerialList) {
    }
}
