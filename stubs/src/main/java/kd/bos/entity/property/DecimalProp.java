/* Stand-in for the kd.bos platform: a decimal field with its scale; reads 0 until set. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    private int scale = 2;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Number || value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(value.toString().trim());
        }
        return value;
    }
}
