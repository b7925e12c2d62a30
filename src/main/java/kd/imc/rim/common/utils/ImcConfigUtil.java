package kd.imc.rim.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Application settings by group and key, one row per setting in entity imc_config.
 */
public class ImcConfigUtil {

    private static final String ENTITY = "imc_config";

    /** All settings of a group from imc_config (group, key, value) as key to value; empty when none. */
    public static Map<String, String> getValue(String group) {
        Map<String, String> values = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "key,value",
                new QFilter("group", "=", group).toArray(), "id")) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }

    /** The value of one setting from imc_config (group, key, value), or null. */
    public static String getValue(String group, String key) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter("group", "=", group).and("key", "=", key).toArray());
        return row == null ? null : row.getString("value");
    }

    /** The value of one setting from imc_config (group, key, value), or the default when empty. */
    public static String getValue(String group, String key, String defaultValue) {
        String value = getValue(group, key);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /** The value under key in a group map read before, or the default when empty. */
    public static String getValue(Map<String, String> configMap, String key, String defaultValue) {
        String value = configMap == null ? null : configMap.get(key);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /** Writes one setting to imc_config (group, key, value), replacing the value it had. */
    public static void putCache(String group, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "group,key,value",
                new QFilter("group", "=", group).and("key", "=", key).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("group", group);
            row.set("key", key);
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
