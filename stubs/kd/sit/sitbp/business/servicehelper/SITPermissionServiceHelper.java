/* Stand-in for the sibling app's SITPermissionServiceHelper: the current user's grants as HRPermissionServiceHelper holds them. */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;

public final class SITPermissionServiceHelper {

    private SITPermissionServiceHelper() {
    }

    private static Set<Long> granted(String kind) {
        return HRPermissionServiceHelper.getGranted(RequestContext.get().getUserId(), kind).stream()
                .map(id -> Long.valueOf(id.toString())).collect(Collectors.toSet());
    }

    public static boolean isSuperUser() {
        return HRPermissionServiceHelper.isSuperUser(RequestContext.get().getUserId());
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityName, String permItemId) {
        return granted(HRPermissionServiceHelper.EMP_GROUP);
    }

    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityName, String permItemId, Boolean includeSub) {
        return granted(HRPermissionServiceHelper.ADMIN_ORG);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityName, String permItemId) {
        return new HasPermOrgResult(isSuperUser(), new ArrayList<>(granted(HRPermissionServiceHelper.ORG)));
    }

    /** The records of a basedata entity that an org may use: those it created. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
