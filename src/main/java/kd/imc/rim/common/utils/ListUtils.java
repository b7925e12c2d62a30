package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * List conversions and splitting.
 */
public class ListUtils {

    /** The array's elements converted to the class; an empty list for null. */
    public static <T> List<T> parseList(JSONArray array, Class<T> clazz) {
        if (array == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(array.toJavaList(clazz));
    }

    /** Consecutive pages of at most size elements, e.g. 5 elements by 2 give [2, 2, 1]; empty for null or empty. */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> pages = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return pages;
        }
        int pageSize = size < 1 ? list.size() : size;
        for (int from = 0; from < list.size(); from += pageSize) {
            pages.add(new ArrayList<>(list.subList(from, Math.min(from + pageSize, list.size()))));
        }
        return pages;
    }

    /**
     * The objects grouped by the yyyyMM month of their date under dateKey, months in order of first
     * appearance; objects without a date go under "".
     */
    public static Map<String, List<JSONObject>> splitListToMonth(List<JSONObject> list, String dateKey) {
        Map<String, List<JSONObject>> months = new LinkedHashMap<>();
        if (list == null) {
            return months;
        }
        for (JSONObject object : list) {
            Date date = object == null ? null : object.getDate(dateKey);
            months.computeIfAbsent(DateUtils.format(date, "yyyyMM"), k -> new ArrayList<>()).add(object);
        }
        return months;
    }
}
