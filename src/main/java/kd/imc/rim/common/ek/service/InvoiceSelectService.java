/*
 * Extension points for the selection and recording jobs: two hooks add query filters, and four are
 * callbacks run after a select, unselect or agricultural step. Every method has an empty default,
 * so an implementation overrides only the hooks it needs.
 */
package kd.imc.rim.common.ek.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.ek.model.InvoiceSelect;

/**
 * 勾选、入账的扩展点
 */
public interface InvoiceSelectService {

    /**
     * 自动勾选查询发票时追加的过滤条件
     * @param config 自动勾选配置
     */
    default List<QFilter> getAutoDeductQFilter(DynamicObject config) {
        // A new, empty and mutable list means no extra filter, and the caller may still add to it.
        return new ArrayList<>(0);
    }

    /**
     * 自动入账查询发票时追加的过滤条件
     * @param config 自动入账配置
     */
    default List<QFilter> getAutoRecordedQFilter(DynamicObject config) {
        // Same empty default as getAutoDeductQFilter, so recording queries keep only their own
        // filters.
        return new ArrayList<>(0);
    }

    /** 预勾选（status 1）或撤销预勾选（status 0）后执行 */
    default void afterPreSelected(InvoiceSelect invoiceSelect) {
    }

    /** 抵扣/不抵扣勾选（status 1）或撤销勾选（status 0）后执行 */
    default void afterSelected(InvoiceSelect invoiceSelect) {
    }

    /** 旅客运输勾选（status 1）或撤销（status 0）后执行 */
    default void afterTransportSelected(InvoiceSelect invoiceSelect) {
    }

    /** 农产品处理后执行 */
    default void afterAgricHanded(InvoiceSelect invoiceSelect) {
    }
}
