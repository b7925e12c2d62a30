/*
 * Reads an entity's field metadata from the platform metadata cache and turns it into lookup data:
 * per field a display name, the property class's simple name, and either a date or decimal Format
 * or a combo value-to-name map. Fields inside entry properties are flattened into the same map as
 * the main fields. The single-field accessors rebuild that whole map on every call; nothing is
 * cached or shared between calls. The class also builds a select-field string for queries and
 * converts raw cell values into display text for export, resolving basedata values through the
 * grid's edit controls.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextBasedataEdit;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;

/**
 * @Description 元数据字段
 */
public class MetadataUtil {

    public static final String KEY_TYPE = "type";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_NAME = "name";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_SCALE = "scale";

    public static final String FORMAT_DECIMAL = "decimal";
    public static final String FORMAT_DATE = "date";
    public static final String FORMAT_STRING = "string";
    public static final String FORMAT_COMBO = "combo";

    /**
     * Rebuilds the full field map on every call; returns null when the entity is unknown or has no
     * field with this id.
     */
    public static Map<String, Object> getField(String entityid, String fieldId) {
        return getFieldMap(entityid).get(fieldId);
    }

    public static String getFieldType(String entityid, String fieldId) {
        Map<String, Object> filedMap = getFieldMap(entityid).get(fieldId);
        if (filedMap != null) {
            return (String) filedMap.get(KEY_TYPE);
        }
        return null;
    }

    public static Format getDateFormat(String entityid, String fieldId) {
        Map<String, Object> filedMap = getFieldMap(entityid).get(fieldId);
        if (filedMap != null) {
            return (Format) filedMap.get(KEY_FORMAT);
        }
        return null;
    }

    /**
     * Returns "" only when the field is missing or has no items map; a combo field whose items
     * lack this value yields null from the map lookup.
     */
    public static String getComboItemName(String entityid, String fieldId, String value) {
        Map<String, Object> filedMap = getFieldMap(entityid).get(fieldId);
        if (filedMap != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> valueMap = (Map<String, String>) filedMap.get(KEY_ITEMS);
            if (valueMap != null) {
                return valueMap.get(value);
            }
        }
        return "";
    }

    @SdkDeprecated
    public static JSONObject getFeildFormatMap(String entityId) {
        JSONObject feildFormat = new JSONObject();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            setObject(mainPros, feildFormat);
        }
        return feildFormat;
    }



    public static Map<String, Map<String, Object>> getFieldMap(String entityid) {
        // Stays empty when the metadata cache has no type for entityid.
        Map<String, Map<String, Object>> typeMap = new HashMap<>(16);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            setFiledMap(mainPros, typeMap, mainEntityType);
        }
        return typeMap;
    }

    /**
     * Recurses into entry properties but writes their fields into the same typeMap, so a child
     * field whose name matches an earlier key replaces it; the entry itself is put after its
     * children.
     */
    private static void setFiledMap(DataEntityPropertyCollection pros, Map<String, Map<String, Object>> typeMap,
                                    MainEntityType mainEntityType) {
        for (IDataEntityProperty property : pros) {
            Map<String, Object> filedMap = new HashMap<>(8);
            if (property.getDisplayName() != null) {
                filedMap.put(KEY_NAME, property.getDisplayName().getLocaleValue());
            }
            // The stored type is the property class's simple name, e.g. "DecimalProp", which is
            // what getFieldType returns.
            filedMap.put(KEY_TYPE, property.getClass().getSimpleName());
            if (property instanceof DateTimeProp) {
                DateTimeProp pop = (DateTimeProp) property;
                pop.createFilterFields(mainEntityType);
                DateFormat format = ((DateTimeProp) property).getDateFormat();
                filedMap.put(KEY_FORMAT, format);
            } else if (property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                if (comboItems != null) {
                    Map<String, String> items = new LinkedHashMap<>(8);
                    for (ValueMapItem item : comboItems) {
                        // Duplicate combo values keep the last name, while the LinkedHashMap keeps
                        // the order in which each value first appeared.
                        items.put(item.getValue(), item.getName().getLocaleValue());
                    }
                    filedMap.put(KEY_ITEMS, items);
                }
            } else if (property instanceof DecimalProp) {
                DecimalProp decProp = (DecimalProp) property;
                // The decimal format depends only on whether the scale is below 1; see
                // getFormatByScale.
                filedMap.put(KEY_FORMAT,new DecimalFormat(getFormatByScale(decProp.getScale())));
            } else if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                DynamicObjectType dynamicObjectType = entryProp.getDynamicCollectionItemPropertyType();
                if (dynamicObjectType != null) {
                    DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                    setFiledMap(properties, typeMap, mainEntityType);
                }
            }
            typeMap.put(property.getName(), filedMap);
        }
    }
    
    /**
     * Any scale below 1, negative included, gives an integer pattern; every other scale gives
     * exactly two decimals, so with scale 6 the value 1.234567 formats as "1.23", and with scale 0
     * the value 12.7 formats as "13".
     */
    public static String getFormatByScale(int scale) {
        if (scale < 1) {
            return "#####0";
        }
        return "#####0.00";
    }

    private static void setObject(DataEntityPropertyCollection mainPros, JSONObject feildFormat) {
        for (IDataEntityProperty property : mainPros) {
            String feildName = property.getName();
            if(property instanceof DateTimeProp){
                feildFormat.put(feildName, FORMAT_DATE);
            }else if(property instanceof ComboProp){
                feildFormat.put(feildName, FORMAT_COMBO);
            }else if(property instanceof DecimalProp){
                feildFormat.put(feildName, FORMAT_DECIMAL);
            }else if(property instanceof EntryProp){
                DataEntityPropertyCollection sonProps = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                JSONObject sonFeildForm;
                // An existing non-empty nested object for this entry name is reused so its earlier
                // keys survive; otherwise a fresh one is started before recursing.
                if(ObjectUtils.isEmpty(feildFormat.getJSONObject(feildName))){
                    sonFeildForm = new JSONObject();
                } else {
                    sonFeildForm = feildFormat.getJSONObject(feildName);
                }
                feildFormat.put(property.getName(), sonFeildForm);
                setObject(sonProps, sonFeildForm);
            }else{
                feildFormat.put(feildName, FORMAT_STRING);
            }
        }
    }

    /**
     * An empty id and any exception thrown while loading the metadata both count as not existing.
     */
    public static Boolean exists(String entityId) {
        if(StringUtils.isEmpty(entityId)){
            return Boolean.FALSE;
        }
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return mainEntityType != null;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Builds a comma-separated select list for the entity; basedata fields are selected as "x.id
     * as x", and an unknown entity yields "*".
     */
    public static String getFields(String entityId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            StringBuilder sb = new StringBuilder();
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            // First pass: basedata properties without an alias, whose "_id" companion fields are
            // dropped in the second pass.
            List<String> noAliasBaseDataIds = Lists.newArrayList();
            for (IDataEntityProperty property : mainPros) {
                if (StringUtils.isEmpty(property.getAlias()) && property instanceof BasedataProp) {
                    noAliasBaseDataIds.add(property.getName());
                }
            }
            for (IDataEntityProperty property : mainPros) {
                // Only properties with an alias reach the select list.
                if(StringUtils.isEmpty(property.getAlias())){
                    continue;
                }
                String propertyName = property.getName();
                if(propertyName.contains("_id")){
                    // The part before the first "_id" names the owning field, e.g. "supplier_id"
                    // gives "supplier"; since contains matches anywhere, "org_idx" also gives
                    // "org".
                    String target = propertyName.split("_id")[0];
                    if(!StringUtils.isEmpty(target) && noAliasBaseDataIds.contains(target)){
                        continue;
                    }
                }
                // Entry properties are never selected, but their "_id" check above still runs
                // first.
                if (property instanceof EntryProp) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                if (property instanceof BasedataProp) {
                    sb.append(property.getName()).append(".id as ").append(property.getName());
                } else {
                    sb.append(property.getName());
                }
            }
            return sb.toString();

        }
        return "*";
    }

    /**
     * 获取转化后的属性、用于导出
     */
    public static Object getRealValue(EntryGrid grid, IDataEntityProperty prop, Object val) {
        // Null becomes "" for every property type, before any type-specific conversion.
        if (null == val) {
            return "";
        }
        if (prop instanceof BooleanProp) {
            // Booleans export as localized yes/no strings; any non-TRUE value, including
            // Boolean.FALSE, gives the "no" text.
            return Boolean.TRUE.equals(val) ? ResManager.loadKDString("是", "MetadataUtil_0", "imc-rim-common") :
                    ResManager.loadKDString("否", "MetadataUtil_1", "imc-rim-common");
        } else if (prop instanceof ComboProp) {
            return getExportComboValue((ComboProp) prop, val);
        } else if (prop instanceof BasedataProp) {
            return getDisplayNameFromBasedata(grid, prop, val);
        } else if (prop instanceof TimeProp) {
            // Time values are seconds of the day and become HH:mm:ss text.
            return formatTimeStr((Integer) val);
        } else if (prop instanceof DateProp) {
            String name = prop.getName();
            DateFormat dateFormat = ((DateProp) prop).getDateFormat();
            // Any field whose name contains "account_date" exports as year and month only,
            // ignoring the field's own date format.
            if(StringUtils.contains(name, "account_date")){
                dateFormat = new SimpleDateFormat("yyyy-MM");
            }
            return formatDateStr((Date) val, dateFormat);
        } else if (prop instanceof DateTimeProp) {
            DateFormat dateFormat = ((DateTimeProp) prop).getDateFormat();
            return formatDateStr((Date) val, dateFormat);
        }
        // Values of every other property type are returned unchanged.
        return val;
    }

    /**
     * Example: 3725 gives second 5, then 62 minutes mod 60 is 2, then hour 1, so "01:02:05"; hours
     * wrap at 24, so 90000 gives "01:00:00", and a negative input gives "".
     */
    private static String formatTimeStr(Integer timeObj) {
        String formattedTime = "";
        if(timeObj != null && timeObj >= 0){
            int second = timeObj % 60;
            // The parameter itself is divided, so each step works on the quotient left by the
            // previous one.
            int minute = (timeObj /= 60) % 60;
            int hour = (timeObj /= 60) % 24;
            formattedTime = String.format("%02d:%02d:%02d", hour, minute, second);
        }
        return formattedTime;
    }

    private static String formatDateStr(Date dateObj, DateFormat dateFormat) {
        if (dateObj != null) {
            return dateFormat.format(dateObj);
        }
        return "";
    }

    private static Object getExportComboValue(ComboProp prop, Object param) {
        // Multi-select combo values arrive comma-separated, e.g. "1,3", and each part is matched
        // exactly against the item values.
        List<String> values = Arrays.asList(param.toString().split(","));
        List<ValueMapItem> items = prop.getComboItems();

        // Without defined items the raw value is exported as is.
        if (items == null || items.isEmpty()) {
            return param;
        }

        List<String> vals = new ArrayList<>();
        // Names are collected in the combo's item order, not the input order; unmatched parts are
        // dropped, so no match at all yields "".
        for (ValueMapItem item : items) {
            if (values.contains(item.getValue())) {
                vals.add(null == item.getName() ? "" : item.getName().toString());
            }
        }

        return String.join(" ", vals);
    }

    /**
     * 获取基础资料名称
     */
    public static Object getDisplayNameFromBasedata(EntryGrid grid, IDataEntityProperty prop, Object val) {
        // A one-element array carries the result out of the recursive control walk; it starts as
        // the raw value in case no control matches.
        Object[] result = new Object[]{val};
        replaceValAtBasedataProp(grid.getItems(), prop, val, result);
        val = result[0];
        // A column bound to the field has already made the text; otherwise a DynamicObject with a
        // localized "name" field.
        if (!(val instanceof DynamicObject)) {
            return val;
        }
        DynamicObject base = (DynamicObject) result[0];
        return base.getLocaleString("name").getLocaleValue();
    }

    /**
     * Walks the grid's controls depth-first, descending into containers and then testing the
     * container itself; every later matching control overwrites result[0], so the last match wins.
     */
    private static void replaceValAtBasedataProp(List<Control> items, IDataEntityProperty prop, Object valObj, Object[] result) {
        Pattern replaceNumber = Pattern.compile("number");
        Pattern replaceName = Pattern.compile("name");
        for(Control item: items){
            if(item instanceof Container){
                replaceValAtBasedataProp(((Container) item).getItems(), prop, valObj, result);
            }
            if(item instanceof TextBasedataEdit){
                continue;
            }
            // Match is by field key equal to the property name; text basedata edits were skipped
            // just above.
            if(item instanceof MulBasedataEdit && prop.getName().equals(((MulBasedataEdit) item).getFieldKey())){
                String displayProp = ((MulBasedataEdit) item).getDisplayProp();
                if(displayProp == null || "".equals(displayProp)){
                    // With no display pattern the second element of the value array is used as the
                    // text.
                    result[0] = ((Object[])valObj)[1];
                }else{
                    // Each two-element array in the list is rendered with the pattern and the
                    // results are joined by ";"; shorter or non-array entries are skipped.
                    if(valObj instanceof List){
                        //基础资料多选特殊处理
                        List<String> valStrs = new ArrayList<>();
                        for(Object val: (List<?>) valObj){
                            if(val instanceof Object[] && val.getClass().isArray() && ((Object[])val).length >= 2){
                                String resultTmp = replaceNumber.matcher(displayProp).replaceAll(Matcher.quoteReplacement(((Object[])val)[0].toString()));
                                resultTmp = replaceName.matcher(resultTmp).replaceAll(Matcher.quoteReplacement(((Object[])val)[1].toString()));
                                valStrs.add(resultTmp);
                            }
                        }
                        result[0] = String.join(";", valStrs);
                    }
                }
            }else if(item instanceof BasedataEdit && prop.getName().equals(((BasedataEdit) item).getFieldKey())) {
                String displayProp = ((BasedataEdit) item).getDisplayProp();
                if(displayProp == null || "".equals(displayProp)){
                    result[0] = ((Object[])valObj)[1];
                }else{
                    //若displayProp存在、则进行替换达到返回输出格式化后的基础资料值的目的
                    if(valObj instanceof Object[] &&  valObj.getClass().isArray() && ((Object[])valObj).length >= 2){
                        // The literal words "number" and "name" in the pattern are replaced by
                        // elements 0 and 1, e.g. pattern "number-name" with {"001","Head Office"}
                        // gives "001-Head Office"; quoteReplacement keeps "$" and "\" in the
                        // values literal.
                        result[0] = displayProp;
                        result[0] = result[0].toString().replaceAll("number", Matcher.quoteReplacement(((Object[])valObj)[0].toString()));
                        result[0] = result[0].toString().replaceAll("name", Matcher.quoteReplacement(((Object[])valObj)[1].toString()));
                    }
                }
            }
        }
    }

}
