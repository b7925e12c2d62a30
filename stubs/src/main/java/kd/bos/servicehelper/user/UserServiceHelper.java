/* Stand-in for the kd.bos platform: user details read from the store's entity bos_user. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    /** Keys id, name, phone, email; an empty map when the user is unknown. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user != null) {
            info.put("id", userId);
            info.put("name", user.getString("name"));
            info.put("phone", user.getString("phone"));
            info.put("email", user.getString("email"));
        }
        return info;
    }
}
