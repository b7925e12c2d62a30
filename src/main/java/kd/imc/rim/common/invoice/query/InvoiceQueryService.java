package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Loads stored invoices (rim_invoice or a type's detail entity) by serial number. A blank tenant
 * number loads across tenants.
 */
public class InvoiceQueryService {

    /** The fields of an invoice head that the state updates read and write. */
    private static final String HEAD_FIELDS = "id,serial_no,tenant_no,invoice_type,invoice_code,invoice_no,"
            + "check_status,total_amount,total_tax_amount,original_state,currencyid,org,tax_org,buyer_tax_no,ext_info,"
            + "expense_status,expense_num,expense_time,vouch_no,account_time,account_date,deduction_flag,"
            + "authenticate_flag,transport_deduction,agric_handle_status,effective_tax_amount,entry_amount,"
            + "output_amount,output_reason,delete,resource,deduction_purpose,preset_deduction_purpose,"
            + "not_deductible_type,modifytime,amount_use_status,expense_amount";

    private InvoiceQueryService() {
    }

    /** The invoices with these serial numbers, with all their fields; empty when none. */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        return load(entity, MetadataUtil.getFields(entity), tenantNo, serialNos == null ? null : Arrays.asList(serialNos));
    }

    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        return load(entity, MetadataUtil.getFields(entity), tenantNo, serialNos);
    }

    /** The invoices with these serial numbers, with all their fields and entries; empty when none. */
    public static DynamicObject[] loadAllBySerialNo(String entity, String tenantNo, Collection<String> serialNos) {
        return load(entity, MetadataUtil.getFields(entity), tenantNo, serialNos);
    }

    /** The invoices with these serial numbers, with their head fields, ready to update and save. */
    public static DynamicObject[] queryInvoiceHead(String entity, String tenantNo, List<String> serialNos) {
        return load(entity, HEAD_FIELDS, tenantNo, serialNos);
    }

    /** The serial numbers of the invoices linked to a bill: {expenseId, entityId (optional)}. */
    public static List<String> querySerialByCondition(JSONObject condition) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("expense_id", "=", condition.getString("expenseId")));
        String entityId = condition.getString("entityId");
        if (StringUtils.isNotBlank(entityId)) {
            filters.add(new QFilter("entityid", "=", entityId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                filters.toArray(new QFilter[0]), "create_time");
        Set<String> serials = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            String serialNo = row.getString("serial_no");
            if (StringUtils.isNotBlank(serialNo)) {
                serials.add(serialNo);
            }
        }
        return new ArrayList<>(serials);
    }

    private static DynamicObject[] load(String entity, String fields, String tenantNo, Collection<String> serialNos) {
        if (StringUtils.isBlank(entity) || serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("serial_no", "in", new ArrayList<>(serialNos)));
        if (StringUtils.isNotBlank(tenantNo)) {
            filters.add(new QFilter("tenant_no", "=", tenantNo));
        }
        return BusinessDataServiceHelper.load(entity, fields, filters.toArray(new QFilter[0]));
    }
}
