/* Stand-in for the kd.bos platform: deletes objects from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the objects that pass the filters and returns how many there were. */
    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return MemoryStore.delete(type.getName(), pks);
    }
}
