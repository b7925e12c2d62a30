/*
 * Stand-in for the kd.bos platform's database: one in-memory store per JVM, objects by entity
 * name and id. Objects go in and come out as copies. Queries filter, sort and limit for real and
 * give flat rows keyed by the select list's names or aliases; selecting a field of an entry gives
 * one row per entry row.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private MemoryStore() {
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Empties the store. */
    public static void clear() {
        TABLES.clear();
    }

    /** Ids are longs; one given as text or another number finds the same object. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) pk).trim());
        }
        return pk;
    }

    /** A copy of the object with this id, or null. */
    public static DynamicObject get(String entity, Object pk) {
        DynamicObject object = table(entity).get(key(pk));
        return object == null ? null : object.copy();
    }

    /** Stores a copy of the object under its entity's name, first giving it and its entry rows ids where they have none. */
    public static DynamicObject save(DynamicObject object) {
        assignIds(object);
        table(object.getDataEntityType().getName()).put(key(object.getPkValue()), object.copy());
        return object;
    }

    private static void assignIds(DynamicObject object) {
        if (key(object.getPkValue()) == null || Long.valueOf(0L).equals(key(object.getPkValue()))) {
            object.set("id", ID.genLongId());
        }
        for (Object value : new ArrayList<>(object.getValues().values())) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(entity).remove(key(pk)) == null ? 0 : 1;
        }
        return count;
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : find(entity, filters, null, -1)) {
            pks.add(object.getPkValue());
        }
        return delete(entity, pks.toArray());
    }

    /** Copies of the objects that pass the filters, sorted by orderBy ("a desc, b"), at most top of them when top > 0. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        List<DynamicObject> all;
        Map<Object, DynamicObject> table = table(entity);
        synchronized (table) {
            all = new ArrayList<>(table.values());
        }
        for (DynamicObject object : all) {
            if (QFilter.testAll(filters, object, Collections.emptyMap())) {
                found.add(object.copy());
            }
        }
        sort(found, orderBy);
        return top > 0 && found.size() > top ? new ArrayList<>(found.subList(0, top)) : found;
    }

    /** Flat rows of the selected fields of the objects that pass the filters. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selects = selects(entity, fields);
        String entry = entryOf(entity, selects);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject object : find(entity, null, null, -1)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Map<String, DynamicObject> bound = entryRow == null ? Collections.emptyMap() : Collections.singletonMap(entry, entryRow);
                if (QFilter.testAll(filters, object, bound)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] select : selects) {
                        if ("*".equals(select[0]) && select[2] == null) {
                            all(object, row);
                        } else {
                            row.getValues().put(select[1], flat(select[2] == null ? value(object, select[0], bound)
                                    : aggregateSource(object, select[0], bound)));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        if (selects.stream().anyMatch(s -> s[2] != null)) {
            rows = Collections.singletonList(aggregate(rowType, selects, rows));
        }
        sort(rows, orderBy);
        if (top > 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return new DynamicObjectCollection(rowType, rows);
    }

    /** Each select item as {expression, key, aggregate function or null}. */
    private static List<String[]> selects(String entity, String fields) {
        List<String[]> selects = new ArrayList<>();
        for (String item : (fields == null ? "" : fields).split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String key = words.length == 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
            String expression = words[0];
            String function = null;
            int open = expression.indexOf('(');
            if (open > 0 && expression.endsWith(")")) {
                function = expression.substring(0, open).toLowerCase();
                expression = expression.substring(open + 1, expression.length() - 1);
            }
            selects.add(new String[] {expression, key, function});
        }
        return selects;
    }

    /** The entry whose fields are selected, if any: its rows give one result row each. */
    private static String entryOf(String entity, List<String[]> selects) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (String[] select : selects) {
            int dot = select[0].indexOf('.');
            if (dot > 0 && type.getProperty(select[0].substring(0, dot)) instanceof EntryProp) {
                return select[0].substring(0, dot);
            }
        }
        return null;
    }

    /** Every field of the object that is not an entry, for a select of "*". */
    private static void all(DynamicObject object, DynamicObject row) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                row.getValues().put(property.getName(), flat(object.get(property.getName())));
            }
        }
        object.getValues().forEach((name, value) -> {
            if (!(value instanceof DynamicObjectCollection)) {
                row.getValues().put(name, flat(value));
            }
        });
    }

    private static Object value(DynamicObject object, String expression, Map<String, DynamicObject> bound) {
        List<Object> values = resolve(object, expression, bound);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Object aggregateSource(DynamicObject object, String expression, Map<String, DynamicObject> bound) {
        return "1".equals(expression) || "*".equals(expression) ? 1 : value(object, expression, bound);
    }

    private static DynamicObject aggregate(DynamicObjectType rowType, List<String[]> selects, List<DynamicObject> rows) {
        DynamicObject result = new DynamicObject(rowType);
        for (String[] select : selects) {
            String key = select[1];
            Object value = null;
            if (select[2] == null) {
                value = rows.isEmpty() ? null : rows.get(0).get(key);
            } else if ("count".equals(select[2])) {
                value = rows.stream().filter(r -> r.get(key) != null).count();
            } else {
                for (DynamicObject row : rows) {
                    Object v = row.get(key);
                    if (v == null) {
                        continue;
                    }
                    if ("sum".equals(select[2])) {
                        value = (value == null ? BigDecimal.ZERO : (BigDecimal) value).add(new BigDecimal(v.toString()));
                    } else if (value == null || QFilter.compare(v, value) * ("max".equals(select[2]) ? 1 : -1) > 0) {
                        value = v;
                    }
                }
            }
            result.getValues().put(key, value);
        }
        return result;
    }

    private static Object flat(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value instanceof DynamicObjectCollection ? null : value;
    }

    /**
     * The values at a dotted path: one for a plain or referenced field, one per entry row through an
     * entry (the bound row only, when the entry is bound), [null] when the path ends early.
     */
    public static List<Object> resolve(DynamicObject object, String path, Map<String, DynamicObject> bound) {
        if (object.getValues().containsKey(path)) {
            return Collections.singletonList(object.getValues().get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(object.get(path));
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = object.get(head);
        if (value instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = bound.containsKey(head) ? Collections.singletonList(bound.get(head)) : (DynamicObjectCollection) value;
            if (rows.isEmpty()) {
                return Collections.singletonList(null);
            }
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : rows) {
                values.addAll(resolve(row, rest, bound));
            }
            return values;
        }
        if (value != null && !(value instanceof DynamicObject) && "id".equals(rest)) {
            return Collections.singletonList(value);
        }
        DynamicObject ref = object.getDynamicObject(head);
        return ref == null ? Collections.singletonList(null) : resolve(ref, rest, bound);
    }

    private static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(value(a, words[0], new HashMap<>()), value(b, words[0], new HashMap<>()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        objects.sort(order);
    }
}
