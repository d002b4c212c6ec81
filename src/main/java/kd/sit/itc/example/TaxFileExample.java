/*
 * Runs a tax-file scenario end to end from a main method. It seeds reference data and grants the
 * current user permissions. It then opens the tax-file list, creates and submits a file, adds the
 * personal-info card through the blank card, and makes the file effective. After each step it
 * prints what the pages show. record saves each reference record it builds. The print helpers read
 * list rows, the base page's containers and the preview labels. The order matters: the base page
 * is looked up only after submit, and the preview is polled only after the personal-info save.
 */
package kd.sit.itc.example;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.sitbs.mservice.SITBSService;

/**
 * 示例: 代行宿主平台的部分(基础资料、授权、打开页面、用户操作), 其余由个税档案插件完成, 打印每一步页面所示
 */
public class TaxFileExample {

    public static void main(String[] args) throws ParseException {
        // 基础资料
        DynamicObject country = record("bd_country", "name", "中国");
        // The nationality record reuses the country's id.
        record("hbss_nationality", "id", country.get("id"), "name", "中国", "logo", "/icons/flag/cn.png");
        DynamicObject person = record("hrpi_person", "name", "张三", "empnumber", "E0001");
        DynamicObject org = record("bos_org", "name", "深圳个税业务单元");
        DynamicObject adminOrg = record("haos_adminorghr", "name", "深圳研发中心");
        DynamicObject entry = new DynamicObject("hbss_taxunit_entry");
        // The entry is not saved on its own; it is stored inside the tax unit's taxentry
        // collection, while its admin division is saved through record.
        entry.set("admindivision", record("bd_admindivision", "name", "深圳市南山区", "isleaf", true));
        entry.set("maintaxplace", true);
        DynamicObjectCollection taxEntry = new DynamicObjectCollection();
        taxEntry.add(entry);
        DynamicObject taxUnit = record("hbss_taxunit", "name", "深圳纳税单位", "createorg", org, "taxentry", taxEntry);
        DynamicObject idType = record("hbss_credentialstype", "number", "1010_S", "name", "居民身份证");
        SITBSService.setCountryId("itc", country.getString("id"));
        // 当前用户的授权
        String user = RequestContext.get().getUserId();
        HRPermissionServiceHelper.grant(user, HRPermissionServiceHelper.PERM_ITEM,
                "itc_taxfile/47156aff000000ac", "itc_taxfile//KT6ZLHIL0Y8", "itc_taxperson/47156aff000000ac");
        // This same org is used below as both the admin org and the attached admin org of the new
        // file.
        HRPermissionServiceHelper.grant(user, HRPermissionServiceHelper.ADMIN_ORG, adminOrg.get("id"));

        // 打开个税档案列表
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("itc_taxfile");
        ListView list = (ListView) FormView.open(listParameter);
        printList("1. 个税档案列表", list);

        // 新增档案
        list.clickItem("tbl_newfile");
        // Clicking tbl_newfile opens a new itc_taxfile form, which is found here by form id.
        FormView newFile = FormView.find("itc_taxfile");
        System.out.println("2. 新增档案: 纳税区域 = " + newFile.getModel().getDataEntity().getString("taxregion.name")
                + ", 可编辑 = " + newFile.isEnabled("taxregion"));
        newFile.getModel().setValue("number", "TF0001");
        newFile.getModel().setValue("person", person);
        newFile.getModel().setValue("org", org);
        newFile.getModel().setValue("taxunit", taxUnit);
        newFile.getModel().setValue("adminorg", adminOrg);
        // With the admin org equal to the attached admin org, setIsEscrowStaff's rule gives false
        // for the escrow flag.
        newFile.getModel().setValue("attachadminorg", adminOrg);
        newFile.getModel().setValue("bsed", HRDateTimeUtils.parseDate("2026-01-01"));
        newFile.clickItem("bar_submit");
        printList("3. 提交后的列表", list);

        // 档案页面
        FormView taxBase = FormView.find("itc_taxbase");
        printTaxBase("4. 档案页面", taxBase);

        // 经空白卡片新增个人信息
        FormView nullPage = taxBase.getContainerPage("taxpersonflex");
        nullPage.click("newlabel");
        FormView taxPerson = taxBase.getContainerPage("taxpersonflex");
        taxPerson.getModel().setValue("name", "张三");
        taxPerson.getModel().setValue("number", "E0001");
        taxPerson.getModel().setValue("gender", "1");
        taxPerson.getModel().setValue("birthdate", HRDateTimeUtils.parseDate("1990-03-07"));
        taxPerson.getModel().setValue("phone", "13800138000");
        taxPerson.getModel().setValue("idtype", idType);
        taxPerson.getModel().setValue("idnumber", "11010519491231002X");
        taxPerson.clickItem("advbar_save");
        System.out.println("5. 保存个人信息: " + taxPerson.getMessages() + ", 状态 = " + taxPerson.getFormShowParameter().getStatus());
        FormView preview = taxBase.getContainerPage("taxfile_previewflex");
        // Polled so that the preview refresh started by the save is applied before the labels are
        // printed.
        preview.pollProgress();
        printPreview("   预览", preview);

        // 生效
        taxBase.clickItem("validatemap");
        // The file is reloaded from storage by its taxfileid param, so the printed status is what
        // was saved rather than the page's in-memory copy.
        DynamicObject stored = new HRBaseServiceHelper("itc_taxfile").queryOne(taxBase.getFormShowParameter().getCustomParam("taxfileid"));
        System.out.println("6. 生效: " + taxBase.getMessages() + ", 档案状态 = " + stored.getString("status")
                + ", 生效按钮可见 = " + taxBase.isVisible("validatemap"));
        printList("7. 生效后的列表", list);
    }

    private static DynamicObject record(String entity, Object... values) {
        DynamicObject record = new DynamicObject(entity);
        // values must alternate field name and value; an odd count makes values[i + 1] go out of
        // bounds.
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        // Each record is saved before it is returned, so later records and pages can reference it.
        new HRBaseServiceHelper(entity).save(record);
        return record;
    }

    private static void printList(String title, ListView list) {
        System.out.println(title + ":");
        for (DynamicObject row : list.getRows()) {
            StringBuilder line = new StringBuilder("   ");
            for (IListColumn column : list.getColumns()) {
                Object value = row.get(column.getListFieldKey());
                String text = value instanceof Date ? HRDateTimeUtils.formatDate((Date) value) : String.valueOf(value);
                // Fixed columns are wrapped in brackets. Dates are formatted, and other values go
                // through String.valueOf, so a missing value prints "null".
                line.append(column.getListFieldKey()).append('=').append(column.isFixed() ? "[" + text + "]" : text).append(' ');
            }
            System.out.println(line);
        }
    }

    private static void printTaxBase(String title, FormView taxBase) {
        System.out.println(title + ": " + taxBase.getFormShowParameter().getCaption() + ", 生效按钮可见 = " + taxBase.isVisible("validatemap"));
        Map<String, String> relateFileIds = (Map<String, String>) taxBase.getFormShowParameter().getCustomParam("relateFileIds");
        // The keys are PAGE_NUMBERS without the "itc_" prefix, so key + "flex" matches the
        // container key that openTaxBase derives.
        for (String key : new String[]{"taxfile_preview", "taxfile", "taxperson", "employment", "overseasperson", "bankcard", "investor", "specialinfo"}) {
            FormView card = taxBase.getContainerPage(key + "flex");
            Label cardName = card.getControl("cardname");
            System.out.println("   " + key + "flex: " + card.getFormShowParameter().getFormId()
                    + (cardName != null ? " " + cardName.getText() : ""));
        }
        System.out.println("   relateFileIds = " + relateFileIds);
    }

    private static void printPreview(String title, FormView preview) {
        StringBuilder line = new StringBuilder(title + ":");
        for (String key : new String[]{"name", "empnumber", "adminorg", "taxmanrgn", "taxunit", "declarestatus"}) {
            line.append(' ').append(key).append('=').append(((Label) preview.getControl(key)).getText());
        }
        // Ends with the text stored in the imagetxt control's metadata.
        System.out.println(line + " 状态=" + preview.getControlMetadata("imagetxt").get("text"));
    }
}
