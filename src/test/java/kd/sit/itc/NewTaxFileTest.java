/*
 * Opens the new-file form from the list, fills it, and checks the permission gate, defaults,
 * picker contents, field links and submit validations. fillNewFile sets the fields every submit
 * needs, letting tests vary only the tax unit and dates; a null end date leaves the period open. A
 * passing submit closes the form and opens the saved file's page, while a refused one keeps the
 * form open and stores nothing.
 */
package kd.sit.itc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;

/**
 * A new tax file from the list: the form's pickers and field links, and what submit refuses.
 */
class NewTaxFileTest extends TaxFileTestBase {

    /**
     * Returns null when the form did not open, as happens for a user without permission.
     */
    private static FormView openNewFileForm(ListView list) {
        list.clickItem("tbl_newfile");
        return FormView.find("itc_taxfile");
    }

    private FormView fillNewFile(ListView list, DynamicObject unit, String bsed, String bsled) {
        FormView form = openNewFileForm(list);
        form.getModel().setValue("number", "NEW");
        form.getModel().setValue("person", person);
        form.getModel().setValue("org", org);
        form.getModel().setValue("taxunit", unit);
        form.getModel().setValue("bsed", date(bsed));
        // A null end date clears the field instead of passing null to the date parser.
        form.getModel().setValue("bsled", bsled == null ? null : date(bsled));
        return form;
    }

    private static List<String> names(ListView picker) {
        return picker.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /** The form opens in add-new mode with the locked tax region, submits, closes and the file's page opens. */
    @Test
    void newFileIsSubmittedAndItsPageOpens() {
        ListView list = openList();
        RequestContext.get().setUserId("2");
        // User 2 has no permission for the form, so it does not open and the list shows the
        // refusal.
        assertNull(openNewFileForm(list));
        assertEquals(List.of("您没有该表单的权限，请联系管理员。"), list.getMessages());
        RequestContext.get().setUserId(USER);
        FormView form = fillNewFile(list, taxUnit, "2020-01-01", "2021-01-01");
        assertEquals(OperationStatus.ADDNEW, form.getFormShowParameter().getStatus());
        // The tax region is filled and locked, and the admin division is filled from the tax unit.
        assertEquals("中国", form.getModel().getDataEntity().getString("taxregion.name"));
        assertFalse(form.isEnabled("taxregion"));
        assertEquals("南山区", form.getModel().getDataEntity().getString("admindivision.name"));
        form.getModel().setValue("adminorg", adminOrg);
        form.getModel().setValue("attachadminorg", adminOrg);
        // Submit closes the form and opens the file page, which carries the saved file's id as a
        // custom parameter.
        form.clickItem("bar_submit");
        assertFalse(form.isOpen());
        FormView taxBase = FormView.find("itc_taxbase");
        DynamicObject saved = stored("itc_taxfile", taxBase.getFormShowParameter().getCustomParam("taxfileid"));
        assertEquals("NEW", saved.getString("number"));
        // The period given here is already over, so the submitted file is stored as expired.
        assertEquals("D", saved.getString("status"));
        assertEquals(saved.get("id"), card(taxBase, "itc_taxfile").getModel().getDataEntity().get("id"));
        assertEquals(1, list.getRows().size());
    }

    /** The pickers follow the user's grants and the chosen org and tax unit; the field links follow the choices. */
    @Test
    void pickersAndFieldLinksFollowTheChoices() {
        FormView form = openNewFileForm(openList());
        // Without an org the tax unit picker is refused, and without a tax unit so is the admin
        // division picker.
        assertNull(form.pressF7("taxunit"));
        assertNull(form.pressF7("admindivision"));
        assertEquals(List.of("请选择个税业务单元后再选择“纳税单位”。", "纳税单位不能为空，请选择纳税单位。"), form.getMessages());
        DynamicObject otherOrg = record("bos_org", "name", "其他单元");
        record("hbss_taxunit", "name", "其他纳税单位", "createorg", otherOrg);
        // After the org grant, the org picker lists only the granted org and the tax unit picker
        // only its units, leaving out the other org's unit.
        HRPermissionServiceHelper.grant(USER, HRPermissionServiceHelper.ORG, org.get("id"));
        assertEquals(List.of("研发中心"), names(form.pressF7("adminorg")));
        ListView orgs = form.pressF7("org");
        assertEquals(List.of("个税业务单元"), names(orgs));
        orgs.pick(org.get("id"));
        ListView units = form.pressF7("taxunit");
        assertEquals(List.of("纳税单位"), names(units));
        units.pick(taxUnit.get("id"));
        // Picking the tax unit fills the admin division, and the division picker offers only that
        // one.
        assertEquals("南山区", form.getModel().getDataEntity().getString("admindivision.name"));
        assertEquals(List.of("南山区"), names(form.pressF7("admindivision")));
        // Changing the org clears both the tax unit and the admin division.
        form.getModel().setValue("org", otherOrg);
        assertNull(form.getModel().getValue("taxunit"));
        assertNull(form.getModel().getValue("admindivision"));
        form.getModel().setValue("adminorg", adminOrg);
        form.getModel().setValue("attachadminorg", record("haos_adminorghr", "name", "挂靠组织"));
        // The escrow flag turns on when the attached admin org is set to an org other than the
        // admin org, and off again when it is cleared.
        assertTrue(form.getModel().getDataEntity().getBoolean("isescrowstaff"));
        form.getModel().setValue("attachadminorg", null);
        assertFalse(form.getModel().getDataEntity().getBoolean("isescrowstaff"));
    }

    /** Submit refuses a duplicate file, an overlapping period of the person and tax region, and a start not before the end; a refused submit sets no status. */
    @Test
    void submitRefusesDuplicatesOverlapsAndAStartNotBeforeTheEnd() {
        // An existing file of the same person and tax unit with an end date.
        taxFile("OLD", "bsled", date("2026-06-30"));
        DynamicObject otherUnit = record("hbss_taxunit", "name", "其他纳税单位", "createorg", org);
        ListView list = openList();
        // Same person, org and tax unit as the existing file is refused as a duplicate even though
        // the periods differ.
        FormView duplicate = fillNewFile(list, taxUnit, "2020-01-01", "2020-12-31");
        duplicate.clickItem("bar_submit");
        assertEquals(List.of("人员编号、个税业务单元、个税管理属地、纳税单位不允许重复。"), duplicate.getMessages());
        // Another tax unit, but an open period starting inside the existing one overlaps it.
        FormView overlap = fillNewFile(list, otherUnit, "2026-06-01", null);
        overlap.clickItem("bar_submit");
        assertEquals(List.of("同一个人员，不允许个税管理属地相同、有效时间重叠的个税档案存在。"), overlap.getMessages());
        // A start equal to the end is refused.
        FormView sameDay = fillNewFile(list, otherUnit, "2020-01-01", "2020-01-01");
        sameDay.clickItem("bar_submit");
        assertEquals(List.of("生效日期必须早于失效日期。"), sameDay.getMessages());
        assertTrue(duplicate.isOpen() && overlap.isOpen() && sameDay.isOpen());
        // None of the refused submits saved a file.
        assertEquals(List.of("OLD"), list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
        // Another unit and a start after the existing file's end clear every rule, so the file is
        // stored as pending (A).
        duplicate.getModel().setValue("taxunit", otherUnit);
        duplicate.getModel().setValue("bsed", date("2026-07-01"));
        duplicate.getModel().setValue("bsled", null);
        duplicate.clickItem("bar_submit");
        assertEquals("A", stored("itc_taxfile", duplicate.getModel().getDataEntity().get("id")).getString("status"));
    }
}
