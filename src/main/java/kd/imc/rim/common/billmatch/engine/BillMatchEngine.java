package kd.imc.rim.common.billmatch.engine;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * 智能识别规则引擎
 */
public interface BillMatchEngine {

    /**
     * The division scale matches the 13 optional fraction digits allowed by the format pattern.
     */
    int scale = 13;
    String pattern = "##.#############";

    /**
     * 执行智能识别规则引擎
     * @param invoiceList 需要处理的发票明细数据
     * @param param 入参，需要使用的参数
     * @return 处理好的发票明细数据
     */
    List<InvoiceDTO> execute(List<InvoiceDTO> invoiceList, Map<String, Object> param);

}
