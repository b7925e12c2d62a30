package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Saves one row of an Excel import (snake_case field codes of the template). A row may carry one
 * goods line (goods_name, num, detail_amount, ...): it becomes an item of the invoice, appended to
 * the lines already saved unless the row is the invoice's first in this import (needClear).
 */
public class ExcelInvoiceSaveService {

    /** Item columns of a row and the item keys they go to. */
    private static final String[][] ITEM_FIELDS = { { "goods_name", "goodsName" }, { "goods_code", "goodsCode" },
            { "spec_model", "specModel" }, { "unit", "unit" }, { "num", "num" }, { "unit_price", "unitPrice" },
            { "detail_amount", "detailAmount" }, { "tax_rate", "taxRate" }, { "tax_amount", "taxAmount" } };

    private final Long invoiceType;

    private final InvoiceSaveService saveService;

    public ExcelInvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
        this.saveService = new InvoiceSaveService(invoiceType);
    }

    /** Throws when the invoice is already in the pool. */
    public void checkInvoiceExist(JSONObject invoice) {
        typedService(invoice).checkInvoiceExist(invoice);
    }

    /** Completes the amounts (pre-tax, tax, total) from those given. */
    public JSONObject fillDefaultInvoice(JSONObject invoice) {
        return saveService.fillDefaultInvoice(invoice);
    }

    /**
     * Saves the row; the result is the row's fields with mainId, serialNo (also as serial_no) and
     * invoiceType of the saved invoice.
     */
    public JSONObject save(JSONObject invoice) {
        JSONObject head = new JSONObject(new java.util.LinkedHashMap<>(invoice));
        JSONObject item = new JSONObject();
        for (String[] field : ITEM_FIELDS) {
            Object value = head.remove(field[0]);
            if (value != null && !"".equals(value.toString().trim())) {
                item.put(field[1], value);
            }
        }
        boolean needClear = Boolean.TRUE.equals(head.remove("needClear"));
        head.remove("isResolveError");
        head.remove("resolveErrorMsg");
        InvoiceSaveService service = typedService(head);
        Long type = service.invoiceType;
        if (!item.isEmpty()) {
            JSONArray items = needClear ? new JSONArray() : savedItems(type, head);
            items.add(item);
            head.put("items", items);
        }
        InvoiceSaveResult saved = service.save(head);
        JSONObject result = new JSONObject(new java.util.LinkedHashMap<>(invoice));
        result.put("mainId", saved.getMainId());
        result.put("serialNo", saved.getSerialNo());
        result.put("serial_no", saved.getSerialNo());
        result.put("invoiceType", type);
        return result;
    }

    /** The service of the given type, or of the type the code and number show when none was given. */
    private InvoiceSaveService typedService(JSONObject invoice) {
        if (invoiceType != null) {
            return saveService;
        }
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(
                CommonUtils.getJsonValue(invoice, String.class, "invoice_code", "invoiceCode"), CommonUtils.getJsonValue(invoice, String.class, "invoice_no", "invoiceNo")));
        return new InvoiceSaveService(type);
    }

    /** The goods lines already saved for this invoice, with the item keys. */
    private static JSONArray savedItems(Long type, JSONObject invoice) {
        JSONArray items = new JSONArray();
        String entity = InputInvoiceTypeEnum.getEntity(type);
        DynamicObject main = InvoiceSaveService.findMain(TenantUtils.getTenantNo(), type,
                CommonUtils.getJsonValue(invoice, String.class, "invoice_code", "invoiceCode"), CommonUtils.getJsonValue(invoice, String.class, "invoice_no", "invoiceNo"));
        if (entity == null || main == null) {
            return items;
        }
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(entity, MetadataUtil.getFields(entity),
                new QFilter[] { new QFilter("serial_no", "=", main.getString("serial_no")) });
        if (detail == null) {
            return items;
        }
        for (DynamicObject row : detail.getDynamicObjectCollection("items")) {
            JSONObject item = new JSONObject();
            for (String[] field : ITEM_FIELDS) {
                Object value = row.get(field[0]);
                if (value != null) {
                    item.put(field[1], value);
                }
            }
            items.add(item);
        }
        return items;
    }
}
