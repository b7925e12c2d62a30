package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * Conversions of dynamic objects to plain maps, JSON, text and ids.
 */
public class DynamicObjectUtil {

    /**
     * The object's properties (those of its type and those set on it) by name. A referenced object
     * becomes its id (also under name_id) and an entry a list of such maps. Null gives an empty map.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject object) {
        Map<String, Object> map = new HashMap<>(16);
        if (object == null) {
            return map;
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            map.put(property.getName(), plain(object.get(property.getName())));
            // a reference's id property ("org_id" of "org"), which the platform's type lists too
            if (property instanceof BasedataProp) {
                map.put(property.getName() + "_id", plain(object.get(property.getName())));
            }
        }
        for (String name : object.getValues().keySet()) {
            if (!map.containsKey(name)) {
                map.put(name, plain(object.get(name)));
            }
        }
        return map;
    }

    /** The same map as {@link #dynamicObjectToMap(DynamicObject)}. */
    public static Map<String, Object> dynamicObject2Map(DynamicObject object) {
        return dynamicObjectToMap(object);
    }

    /** The object's map as JSON, keyed by property name. */
    public static JSONObject dynamicObject2Json(DynamicObject object) {
        return new JSONObject(dynamicObjectToMap(object));
    }

    /** One map per row; an empty list for null. */
    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection collection) {
        List<Map<String, Object>> list = new ArrayList<>(collection == null ? 0 : collection.size());
        if (collection != null) {
            for (DynamicObject row : collection) {
                list.add(dynamicObjectToMap(row));
            }
        }
        return list;
    }

    /**
     * The id as a long: a referenced object gives its primary key, a number its value, numeric text
     * its value; null, blank or anything else gives 0.
     */
    public static long getDynamicObjectLongValue(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null) {
            String text = id.toString().trim();
            try {
                return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** The value as text: "" for null, dates as yyyy-MM-dd, BigDecimals as "#0.##". */
    public static String fieldToString(Object value) {
        return fieldToString(value, null);
    }

    /** The value as text with the format for dates (default yyyy-MM-dd) or BigDecimals (default "#0.##"); "" for null. */
    public static String fieldToString(Object value, String format) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            return DateUtils.format((Date) value, StringUtils.isEmpty(format) ? "yyyy-MM-dd" : format);
        } else if (value instanceof BigDecimal) {
            return new DecimalFormat(StringUtils.isEmpty(format) ? "#0.##" : format).format(value);
        }
        return value.toString();
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            return dynamicObjectColletction2ListMap((DynamicObjectCollection) value);
        }
        return value;
    }
}
