// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: the permission service.
// Sign-in and role administration are not rebuilt: a user holds every permission item unless the host (an
// administrator's change, a test) has revoked it; the same goes for the organisations a permission item covers.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final Set<String> REVOKED = new HashSet<>();
    private static final Map<String, List<Long>> PERMITTED_ORGS = new HashMap<>();

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !REVOKED.contains(key(userId, appId, entityNum, permItemId));
    }

    /**
     * The business organisations (of the organisation view type) in which the user holds the permission item on the
     * entity: all of them, unless the host has limited the user to some.
     */
    public static HasPermOrgResult getAuthorizedBizOrg(long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        List<Long> orgIds = PERMITTED_ORGS.get(key(userId, appId, entityNum, permItemId));
        return orgIds == null ? new HasPermOrgResult(true, null) : new HasPermOrgResult(false, orgIds);
    }

    /** Host part: limits the user's permission item on the entity to these organisations (null: all again). */
    public static void setAuthorizedOrgs(long userId, String appId, String entityNum, String permItemId,
            List<Long> orgIds) {
        if (orgIds == null) {
            PERMITTED_ORGS.remove(key(userId, appId, entityNum, permItemId));
        } else {
            PERMITTED_ORGS.put(key(userId, appId, entityNum, permItemId), orgIds);
        }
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
