package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/** Rules for invoices downloaded from a deduction channel before they are saved. */
public class DeductionDownService {

    private DeductionDownService() {
    }

    /**
     * Whether the downloaded invoice may be saved (left) and why not (right): an invoice the
     * channel is still selecting (authenticate flag "5") keeps its state until the batch answers.
     */
    public static Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService saveService, Long invoiceType, JSONObject invoice) {
        DynamicObject stored = findStored(invoiceType, invoice.getString("invoiceCode"), invoice.getString("invoiceNo"));
        if (stored != null && "5".equals(stored.getString("authenticate_flag"))) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("发票勾选中，暂不更新。", "DeductionDownService_0", "imc-rim-common"));
        }
        return Pair.of(Boolean.TRUE, "");
    }

    /**
     * A fully-digital invoice (no code) carries its number as the e-tax invoice number too. Answers
     * the serial number of the invoice already stored, or "" for a new one.
     */
    public static String handleTaxFullInvoice(InvoiceSaveService service, JSONObject invoiceJson) {
        String invoiceNo = invoiceJson.getString("invoiceNo");
        if (StringUtils.isEmpty(invoiceJson.getString("invoiceCode")) && StringUtils.isEmpty(invoiceJson.getString("etaxInvoiceNo"))) {
            invoiceJson.put("etaxInvoiceNo", invoiceNo);
        }
        Long type = service == null ? null : kd.imc.rim.common.constant.InputInvoiceTypeEnum.getInvoiceTypeByAwsType(service.getInvoiceType());
        DynamicObject stored = findStored(type, invoiceJson.getString("invoiceCode"), invoiceNo);
        return stored == null ? "" : stored.getString("serial_no");
    }

    private static DynamicObject findStored(Long invoiceType, String invoiceCode, String invoiceNo) {
        if (StringUtils.isEmpty(invoiceNo)) {
            return null;
        }
        return QueryServiceHelper.queryOne("rim_invoice", "serial_no,authenticate_flag", new QFilter[] {
                new QFilter("tenant_no", "=", TenantUtils.getTenantNo()),
                invoiceType == null ? null : new QFilter("invoice_type", "=", invoiceType),
                new QFilter("invoice_code", "=", StringUtils.isEmpty(invoiceCode) ? "" : invoiceCode.trim()),
                new QFilter("invoice_no", "=", invoiceNo.trim())});
    }
}
