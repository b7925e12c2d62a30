/* Stand-in for the kd.bos platform: writes objects to the in-memory store, giving new ones their ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the objects and returns them, with their ids. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MemoryStore.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }
}
