/* Stand-in for the kd.bos platform: a boolean field; reads false until set, and takes "1"/"true" as true. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value instanceof Number ? ((Number) value).intValue() != 0 : value;
    }
}
