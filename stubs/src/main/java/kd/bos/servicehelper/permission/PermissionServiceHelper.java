// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: the permission service.
// Sign-in and role administration are not rebuilt: a user holds every permission item unless the host (an
// administrator's change, a test) has revoked it.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {
    private static final Set<String> REVOKED = new HashSet<>();

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !REVOKED.contains(key(userId, appId, entityNum, permItemId));
    }

    /** Host part: grants or revokes one permission item of a user on an entity. */
    public static void setPermission(long userId, String appId, String entityNum, String permItemId, boolean granted) {
        if (granted) {
            REVOKED.remove(key(userId, appId, entityNum, permItemId));
        } else {
            REVOKED.add(key(userId, appId, entityNum, permItemId));
        }
    }

    private static String key(long userId, String appId, String entityNum, String permItemId) {
        return userId + "/" + appId + "/" + entityNum + "/" + permItemId;
    }
}
