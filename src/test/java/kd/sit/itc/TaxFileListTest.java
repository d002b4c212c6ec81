/*
 * Drives the tax-file list as a user would and checks what it shows, on the session, records and
 * grants TaxFileTestBase sets up before each test. Each test stores records, opens the list or a
 * filter picker and reads one of its columns through column. The permission tests then grant USER
 * the super-user item and open a page again to see the restriction lift.
 */
package kd.sit.itc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;

/**
 * The tax file list: frozen columns, admin-org permission and the filter pickers.
 */
class TaxFileListTest extends TaxFileTestBase {

    /**
     * Reads one field from every row in row order, so the assertions check both the values and
     * their order.
     */
    private static List<String> column(ListView list, String key) {
        return list.getRows().stream().map(row -> row.getString(key)).collect(Collectors.toList());
    }

    /** The list freezes the person and number columns; a lookup list freezes none. */
    @Test
    void listFreezesPersonAndNumberColumnsButALookupDoesNot() {
        List<String> fixed = openList().getColumns().stream().filter(IListColumn::isFixed)
                .map(IListColumn::getListFieldKey).collect(Collectors.toList());
        assertEquals(List.of("number", "person.name", "person.empnumber"), fixed);
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setBillFormId("itc_taxfile");
        lookUp.setLookUp(true);
        // A list opened with setLookUp(true) is expected to have no fixed column at all.
        assertTrue(((ListView) FormView.open(lookUp)).getColumns().stream().noneMatch(IListColumn::isFixed));
    }

    /** Only files attached to an admin org the user holds are listed, all for a super user. */
    @Test
    void listShowsFilesOfTheUsersAdminOrgsAndAllToASuperUser() {
        taxFile("TF1");
        // TF2 is attached to an admin org USER was never granted, so only TF1, attached to
        // adminOrg, is listed until the super-user grant.
        taxFile("TF2", "person", record("hrpi_person"), "attachadminorg", record("haos_adminorghr", "name", "其他"));
        assertEquals(List.of("TF1"), column(openList(), "number"));
        HRPermissionServiceHelper.grant(USER, HRPermissionServiceHelper.SUPER_USER, true);
        assertEquals(List.of("TF1", "TF2"), column(openList(), "number"));
    }

    /** The company picker hides 1040_S admin orgs; employee-group pickers offer the granted groups. */
    @Test
    void filterPickersHideThoseAdminOrgsAndUngrantedEmployeeGroups() {
        DynamicObject type1040 = record("haos_adminorgtype", "adminorgtypest", record("haos_adminorgtypestd", "number", "1040_S"));
        record("haos_adminorghr", "name", "托管组织", "adminorgtype", type1040);
        record("hbss_empgroup", "name", "一组");
        record("hbss_empgroup", "name", "二组");
        // Only the third group is granted; the other two exist to show that ungranted groups are
        // hidden.
        HRPermissionServiceHelper.grant(USER, HRPermissionServiceHelper.EMP_GROUP, record("hbss_empgroup", "name", "三组").get("id"));
        ListView list = openList();
        // The org whose type points at 1040_S is left out, leaving only adminOrg from newSession.
        assertEquals(List.of("研发中心"), column(list.openFilterPicker("position.company.id"), "name"));
        assertEquals(List.of("三组"), column(list.openFilterPicker("empgroup.id"), "name"));
        assertEquals(List.of("三组"), column(list.openColumnFilterPicker("empgroup.name"), "name"));
        HRPermissionServiceHelper.grant(USER, HRPermissionServiceHelper.SUPER_USER, true);
        // The list was opened before the super-user grant, yet these pickers show every group, so
        // a picker reads the grants when it is opened.
        assertEquals(List.of("一组", "二组", "三组"), column(list.openFilterPicker("empgroup.name"), "name"));
        assertEquals(List.of("一组", "二组", "三组"), column(list.openColumnFilterPicker("empgroup.name"), "name"));
    }
}
