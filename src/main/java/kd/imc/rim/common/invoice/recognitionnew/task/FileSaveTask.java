package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * History of the invoice file records (rim_invoice_file): each change of a record is kept in
 * rim_invoice_file_his with the values it changed, before and after.
 */
public class FileSaveTask {

    private static final String HIS_ENTITY = "rim_invoice_file_his";

    /** Records what differs between the record before and after a change; false when nothing changed. */
    public static boolean saveHis(Map<String, Object> oldMap, Map<String, Object> newMap) {
        if (newMap == null) {
            return false;
        }
        JSONObject oldValues = new JSONObject();
        JSONObject newValues = new JSONObject();
        for (Map.Entry<String, Object> entry : newMap.entrySet()) {
            Object oldValue = oldMap == null ? null : oldMap.get(entry.getKey());
            if (!Objects.equals(String.valueOf(oldValue), String.valueOf(entry.getValue()))) {
                oldValues.put(entry.getKey(), oldValue);
                newValues.put(entry.getKey(), entry.getValue());
            }
        }
        if (newValues.isEmpty()) {
            return false;
        }
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(HIS_ENTITY);
        his.set("file_id", newMap.get("id"));
        his.set("serial_no", newMap.get("serial_no"));
        his.set("tenant_no", newMap.get("tenant_no"));
        his.set("old_value", oldValues.toJSONString());
        his.set("new_value", newValues.toJSONString());
        his.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {his});
        return true;
    }
}
