/*
 * Stand-in for the host platform's HRPermissionServiceHelper: holds in memory who is a super user, and which
 * entity/permission-item grants, employee groups, orgs and admin orgs a user has, as whoever runs the plugins set them.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.mvc.SessionManager;

public final class HRPermissionServiceHelper {

    public static final String SUPER_USER = "superuser";
    public static final String PERM_ITEM = "permitem";
    public static final String EMP_GROUP = "empgroup";
    public static final String ORG = "org";
    public static final String ADMIN_ORG = "adminorg";

    private HRPermissionServiceHelper() {
    }

    /** Grants a user values of a kind: entity/permission-item pairs as "entity/permItem", or ids. */
    public static void grant(String userId, String kind, Object... values) {
        SessionManager.GRANTS.computeIfAbsent(userId + "|" + kind, k -> new LinkedHashSet<>()).addAll(Arrays.asList(values));
    }

    public static Set<Object> getGranted(String userId, String kind) {
        return SessionManager.GRANTS.getOrDefault(userId + "|" + kind, Collections.emptySet());
    }

    public static boolean isSuperUser(String userId) {
        return !getGranted(userId, SUPER_USER).isEmpty();
    }

    public static boolean hasPerm(Long userId, String appId, String entityName, String permItemId) {
        String user = String.valueOf(userId);
        return isSuperUser(user) || getGranted(user, PERM_ITEM).contains(entityName + "/" + permItemId);
    }

    public static boolean hasPerm(String appId, String entityName, String permItemId) {
        return hasPerm(Long.valueOf(RequestContext.get().getUserId()), appId, entityName, permItemId);
    }
}
