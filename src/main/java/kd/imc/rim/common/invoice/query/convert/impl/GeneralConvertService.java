package kd.imc.rim.common.invoice.query.convert.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Output of a general machine-printed invoice, and the face every other type shares: the head
 * fields, the type's own fields ({@link #getTypeFields()}), the goods lines and, for the types that
 * are deducted, the deduction state. A column is output under its camel-case name (invoice_code
 * as invoiceCode), the standard name it was saved from; columns the row lacks are left out.
 */
public class GeneralConvertService extends InvoiceConvertService {

    private static final String[] FACE_FIELDS = { "invoice_code", "invoice_no", "invoice_date", "invoice_amount",
            "total_amount", "buyer_name", "buyer_tax_no", "saler_name", "saler_tax_no", "remark", "check_status" };

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        Long type = typeOf(fileObject);
        if (result.get("invoiceType") == null && type != null) {
            result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(type));
        }
        putFields(result, fileObject, FACE_FIELDS);
        if (InputInvoiceTypeEnum.canDeduction(type) || InputInvoiceTypeEnum.canTransportDeduction(type)) {
            setDeductionData(result, fileObject);
        }
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        putFields(result, fileObject, getTypeFields());
        Object items = fileObject.get("items");
        if (items instanceof List) {
            JSONArray lines = new JSONArray();
            for (Object row : (List<?>) items) {
                if (row instanceof Map) {
                    lines.add(line((Map<?, ?>) row));
                }
            }
            result.put("items", lines);
        }
    }

    /** The columns of the type's own face, besides the head fields. */
    protected String[] getTypeFields() {
        return new String[0];
    }

    /** The row's type; the converter's own type when the row has none. */
    protected Long typeOf(Map<String, Object> row) {
        long type = DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type"));
        return type == 0L ? invoiceType : Long.valueOf(type);
    }

    private static void putFields(JSONObject result, Map<String, Object> row, String[] fields) {
        for (String field : fields) {
            if (row.containsKey(field)) {
                result.put(StringUtils.toCamelCase(field), DynamicObjectUtil.fieldToString(row.get(field)));
            }
        }
    }

    /** A goods line under the standard names; dates as text, other values as they are. */
    private static JSONObject line(Map<?, ?> row) {
        JSONObject line = new JSONObject();
        for (Map.Entry<?, ?> entry : row.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (!"id".equals(key) && !"seq".equals(key) && entry.getValue() != null) {
                Object value = entry.getValue();
                line.put(StringUtils.toCamelCase(key), value instanceof Date ? DynamicObjectUtil.fieldToString(value) : value);
            }
        }
        return line;
    }

}
