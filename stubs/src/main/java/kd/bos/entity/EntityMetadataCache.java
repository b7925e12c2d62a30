/*
 * Stand-in for the kd.bos platform: entity metadata, read from the schema files that ship with the
 * main code (classpath metadata/<entity>.json). An entity without a schema file is schemaless: its
 * type has no properties, and any property can be set and read on its objects.
 *
 * Schema format: {"name": "display name", "fields": {"<field>": "<type>" or {"type": "<type>", ...}}}
 * with the types text, long, integer, decimal ("scale"), boolean, date, datetime, time,
 * combo ("items": {"value": "name"}), basedata ("entity": target entity) and entry ("fields": {...}).
 * "name" gives a field's display name. Every entity and entry row has a long "id"; entry rows a "seq".
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityId) {
        MainEntityType type = new MainEntityType(entityId);
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityId + ".json")) {
            if (in != null) {
                JSONObject schema = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                addFields(type, schema.getJSONObject("fields"), false);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the schema of " + entityId, e);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, boolean entry) {
        type.addProperty(property("id", new LongProp(), true));
        if (entry) {
            type.addProperty(property("seq", new IntegerProp(), true));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JSONObject def = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue()
                    : new JSONObject().fluentPut("type", field.getValue());
            DynamicProperty property = newProperty(field.getKey(), def);
            property.setDisplayName(new LocaleString(def.getString("name")));
            type.addProperty(property);
        }
    }

    private static DynamicProperty newProperty(String name, JSONObject def) {
        String kind = def.getString("type");
        switch (kind) {
            case "text":
                return property(name, new TextProp(), true);
            case "long":
                return property(name, new LongProp(), true);
            case "integer":
                return property(name, new IntegerProp(), true);
            case "boolean":
                return property(name, new BooleanProp(), true);
            case "date":
                return property(name, new DateProp(), true);
            case "datetime":
                return property(name, new DateTimeProp(), true);
            case "time":
                return property(name, new TimeProp(), true);
            case "decimal":
                DecimalProp decimal = property(name, new DecimalProp(), true);
                if (def.containsKey("scale")) {
                    decimal.setScale(def.getIntValue("scale"));
                }
                return decimal;
            case "combo":
                ComboProp combo = property(name, new ComboProp(), true);
                JSONObject items = def.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, text) -> combo.getComboItems().add(new ValueMapItem(value, new LocaleString((String) text))));
                }
                return combo;
            case "basedata":
                BasedataProp basedata = property(name, new BasedataProp(), true);
                basedata.setBaseEntityId(def.getString("entity"));
                return basedata;
            case "entry":
                EntryProp entry = property(name, new EntryProp(), false);
                DynamicObjectType itemType = new DynamicObjectType(name);
                addFields(itemType, def.getJSONObject("fields"), true);
                entry.setDynamicCollectionItemPropertyType(itemType);
                return entry;
            default:
                throw new IllegalStateException("unknown field type " + kind + " of " + name);
        }
    }

    private static <P extends DynamicProperty> P property(String name, P property, boolean stored) {
        property.setName(name);
        // In this stub, a stored field's column name is always "f" plus the field name, while the
        // platform takes each field's alias from its saved metadata.
        property.setAlias(stored ? "f" + name : "");
        return property;
    }
}
