/* Stand-in for the kd.bos platform: a date-and-time field. */
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class DateTimeProp extends DynamicProperty {

    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /** The platform builds filter fields for its list pages here; the stand-in has none. */
    public List<Object> createFilterFields(MainEntityType entityType) {
        return new ArrayList<>();
    }
}
