/* Stand-in for the kd.bos platform: an integer field; reads 0 until set. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value instanceof String && !((String) value).trim().isEmpty() ? Integer.valueOf(((String) value).trim()) : value;
    }
}
