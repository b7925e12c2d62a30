package kd.imc.rim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves single objects through the platform's save service.
 */
public class ImcSaveServiceHelper {

    /** Saves one object; returns what the save service returns for it. */
    public static Object[] save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[] {object});
    }
}
