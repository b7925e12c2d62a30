/* Stand-in for the kd.bos platform: a text field; reads "" until set. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number || value instanceof Boolean ? value.toString() : value;
    }
}
