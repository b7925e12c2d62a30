package kd.imc.rim.common.ek.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票查询输出的扩展点
 */
public interface InvoiceQueryEkService {

    /**
     * 输出转换完成后执行，可修改 result
     * @param source 发票数据（字段名到值）
     * @param result 输出的发票 JSON
     */
    default void convert(Map<String, Object> source, JSONObject result) {
    }
}
