/*
 * Stand-in for the kd.bos platform: an object of an entity, holding its values by property name.
 * A property never set reads as its schema default, or null for a schemaless one (the typed number
 * getters give 0). Dotted names go through references and entries ("org.id", "items.goods_name",
 * the first row of an entry). "x_id" reads and writes the id of reference "x". A basedata field set
 * with an id gives the referenced object from the store when the schema names its entity.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values set on this object, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return property instanceof EntryProp ? getDynamicObjectCollection(name) : property.getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object value = get(head);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (!(value instanceof DynamicObject) && "id".equals(rest)) {
                return value;
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        String reference = referenceOf(name);
        if (reference != null) {
            return idOf(get(reference));
        }
        // An undefined name that is neither dotted nor an "_id" reference reads as null in this
        // stub, while the platform's DynamicObject throws for a property its type does not define.
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            values.put(name, property.convert(value));
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            if (ref != null) {
                ref.set(name.substring(dot + 1), value);
                return;
            }
        }
        String reference = referenceOf(name);
        if (reference != null) {
            values.put(reference, value);
            return;
        }
        values.put(name, value);
    }

    /** For "x_id", the reference "x" that it stands for, when this object has one. */
    private String referenceOf(String name) {
        if (!name.endsWith("_id") || values.containsKey(name)) {
            return null;
        }
        String reference = name.substring(0, name.length() - 3);
        return type.getProperty(reference) instanceof BasedataProp || values.containsKey(reference) ? reference : null;
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(idOf(value));
    }

    public long getLong(String name) {
        Object value = idOf(get(name));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    /** The referenced object; one set by id is loaded from the store when the schema names its entity. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty property = type.getProperty(name);
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            return MemoryStore.get(((BasedataProp) property).getBaseEntityId(), value);
        }
        return null;
    }

    /** The rows of an entry; an entry never set gives an empty collection, kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty property = type.getProperty(name);
        DynamicObjectType itemType = property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
                : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        values.put(name, rows);
        return rows;
    }

    /** A deep copy: entries and referenced objects are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> copied.add(row.copy()));
                value = copied;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
