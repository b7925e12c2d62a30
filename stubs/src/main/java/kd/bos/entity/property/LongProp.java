/* Stand-in for the kd.bos platform: a long integer field; reads 0 until set. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String && !((String) value).trim().isEmpty() ? Long.valueOf(((String) value).trim()) : value;
    }
}
