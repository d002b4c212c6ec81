/* Stand-in for the sibling app's SITAdminOrgTreeList: limits a list to the admin orgs the user holds, on the field the subclass names; a super user sees all. */
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public abstract class SITAdminOrgTreeList extends HRDataBaseList {

    protected abstract String getAdminOrgPermFilterField();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (!SITPermissionServiceHelper.isSuperUser()) {
            e.getQFilters().add(new QFilter(getAdminOrgPermFilterField(), "in",
                    SITPermissionServiceHelper.getAdminOrgSetByPermItem("", getView().getEntityId(), "", Boolean.TRUE)));
        }
    }
}
