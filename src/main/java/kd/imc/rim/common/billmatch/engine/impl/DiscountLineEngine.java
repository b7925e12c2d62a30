/*
 * Folds discount lines into the line just before them. Rows are grouped by serial number and each
 * group is walked in seq order. A positive line followed by a zero or negative line takes on the
 * sum of both amounts, records the other line's seq as discountSeq and gets a recomputed unit
 * price; the absorbed line is not output. The result is a new list whose groups come out in map
 * iteration order, not input order, while merged rows are the caller's objects changed in place.
 */
package kd.imc.rim.common.billmatch.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.billmatch.engine.BillMatchEngine;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 折扣行处理
 */
public class DiscountLineEngine implements BillMatchEngine {

    private static final Log logger = LogFactory.getLog(DiscountLineEngine.class);

    @Override
    public List<InvoiceDTO> execute(List<InvoiceDTO> invoiceList, Map<String, Object> param) {
        logger.info("开始折扣行处理，发票明细行数量：{}", invoiceList == null ? null : invoiceList.size());
        if (invoiceList == null || invoiceList.isEmpty()) {
            return invoiceList;
        }
        // Rows with a blank serial number fall out of every group and so are absent from the
        // result.
        Map<String, List<InvoiceDTO>> serialMap = invoiceList.stream()
                .filter(t -> StringUtils.isNotBlank(t.getSerialNo()))
                .collect(Collectors.groupingBy(InvoiceDTO::getSerialNo));

        List<InvoiceDTO> handledInvoiceDTOS = new ArrayList<>();
        for (Map.Entry<String, List<InvoiceDTO>> entry : serialMap.entrySet()) {
            List<InvoiceDTO> invoiceDTOList = entry.getValue();
            //按照seq排序，优先保证顺序
            invoiceDTOList.sort(Comparator.comparingInt(InvoiceDTO::getSeq));
            //遍历List
            for (int i = 0; i < invoiceDTOList.size(); i++) {
                InvoiceDTO invoiceDTO = invoiceDTOList.get(i);
                BigDecimal amount = invoiceDTO.getAmount();
                //负数开头无法折扣，整组原样保留
                if (i == 0 && amount.compareTo(BigDecimal.ZERO) < 0) {
                    // A group whose first line is negative is copied whole, negatives included,
                    // and nothing in it is merged.
                    handledInvoiceDTOS.addAll(invoiceDTOList);
                    break;
                }
                //未到达最后一行
                if (i != invoiceDTOList.size() - 1) {
                    InvoiceDTO nextInvoiceDTO = invoiceDTOList.get(i + 1);
                    BigDecimal nextAmount = nextInvoiceDTO.getAmount();
                    // 当前行和下一行都大于0，正常无需折扣
                    if (amount.compareTo(BigDecimal.ZERO) > 0 && nextAmount.compareTo(BigDecimal.ZERO) > 0) {
                        handledInvoiceDTOS.add(invoiceDTO);
                        continue;
                    }
                    //当前行>0,下一行<=0，需要进行折扣处理
                    if (amount.compareTo(BigDecimal.ZERO) > 0 && nextAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        //折扣后金额等于当前行金额+折扣行金额
                        BigDecimal resultAmount = amount.add(nextAmount);
                        // Example: seq 1 with amount 100 and quantity 2, followed by seq 2 with
                        // amount -10, gives amount 90, discountSeq 2 and unit price 90 / 2 = 45.
                        invoiceDTO.setAmount(resultAmount);
                        //抵扣行序号参考
                        invoiceDTO.setDiscountSeq(nextInvoiceDTO.getSeq());
                        //数量不为0时按折扣后金额重新计算单价
                        if (invoiceDTO.getQuantity() != null && invoiceDTO.getQuantity().compareTo(BigDecimal.ZERO) != 0) {
                            // The price is divided to 13 decimals, rounded half up, and then
                            // passed through the shared pattern formatting.
                            BigDecimal resultPrice = resultAmount.divide(invoiceDTO.getQuantity(),scale , RoundingMode.HALF_UP);
                            BigDecimal formatPrice = BigDecimalUtil.transDecimal(BigDecimalUtil.format(resultPrice, pattern));
                            invoiceDTO.setUnitPrice(formatPrice);
                        }
                        handledInvoiceDTOS.add(invoiceDTO);
                    }
                    // A zero or negative line that is not first lands here without being added,
                    // which is how the absorbed discount line is dropped; a second non-positive
                    // line in a row is dropped too, with nothing merged.
                    continue;
                }
                //最后一行是否大于0
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    // The last line is kept only when positive; a trailing discount line has
                    // already been merged into the line before it.
                    handledInvoiceDTOS.add(invoiceDTO);
                }
            }

        }
        logger.info("折扣行处理结束，发票明细行数量：{}", handledInvoiceDTOS.size());
        return handledInvoiceDTOS;
    }
}
