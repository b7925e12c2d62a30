/*
 * Handles deduction selection through ShuipanNewDeductService and inherits the select flow from
 * the parent class. Its batch size comes from shuipan_select_size with a default of 100. Invoices
 * are grouped by the month of invoiceDate before the parent splits them by size, unless
 * notDateSplit is "1".
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.ListUtils;

public class ShuipanNewDeductSelectService extends DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(ShuipanNewDeductSelectService.class);
    private static final int DEFAULT_SIZE = 100;

    public ShuipanNewDeductSelectService() {
        // Only a non-positive configured value falls back to 100, with no upper cap, so 250 is
        // kept and -1 becomes 100.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "shuipan_select_size");
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        selectSize = size;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new ShuipanNewDeductService(orgId);
    }

    @Override
    public List<List<JSONObject>> splitSelectInvoices(List<JSONObject> invoiceList, String notDateSplit) {
        // A null value, or any value other than "1", groups the invoices by month; each month is
        // split separately, and an empty grouping gives an empty list.
        if (!"1".equals(notDateSplit)) {
            List<List<JSONObject>> result = new ArrayList<>(8);
            Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
            if (!ObjectUtils.isEmpty(listToMonth)) {
                for (List<JSONObject> list : listToMonth.values()) {
                    result.addAll(super.splitSelectInvoices(list, notDateSplit));
                }
            }
            return result;
        }
        // With notDateSplit "1", the whole list is split with this instance's size, which
        // comes from shuipan_select_size.
        return super.splitSelectInvoices(invoiceList, notDateSplit);
    }
}
