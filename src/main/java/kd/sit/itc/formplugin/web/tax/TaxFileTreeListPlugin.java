/*
 * Shows tax files in a tree list built on the admin-org tree, applying admin-org permission
 * filtering through the attachadminorg field.
 */
package kd.sit.itc.formplugin.web.tax;

import kd.sit.sitbp.formplugin.web.SITAdminOrgTreeList;

/**
 * 个税业务档案 树列表
 */
public class TaxFileTreeListPlugin extends SITAdminOrgTreeList {
    protected String getAdminOrgPermFilterField() {
        return "attachadminorg";
    }
}
