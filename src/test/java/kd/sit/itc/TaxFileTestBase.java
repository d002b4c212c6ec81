/*
 * Gives each test a fresh session with one user, the records a tax file refers to and the grants
 * the list and file page check. It also offers helpers to store records and to open the list, a
 * file page and its cards. newSession runs before every test, and taxFile and the page tests read
 * the records it keeps in the protected fields.
 */
package kd.sit.itc;

import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.tax.TaxFileDBHelper;
import kd.sit.sitbs.mservice.SITBSService;

/**
 * A new session for each test: base data, a user granted what the pages need, and the ways a user reaches the pages.
 */
public abstract class TaxFileTestBase {

    /**
     * Every grant newSession makes goes to this id; tests switch to "2" to act as a user without
     * them.
     */
    protected static final String USER = "1";
    /**
     * Permission item ids, granted as entity number, a slash, then the item id.
     */
    protected static final String ADD = "47156aff000000ac";
    protected static final String ACTIVATE = "/KT6ZLHIL0Y8";

    protected DynamicObject country;
    protected DynamicObject person;
    protected DynamicObject org;
    protected DynamicObject taxUnit;
    protected DynamicObject leafDivision;
    protected DynamicObject province;
    protected DynamicObject adminOrg;
    protected DynamicObject idCard;

    @BeforeEach
    void newSession() {
        // Reset comes first, so the records, grants and pages of the previous test are gone before
        // new ones are stored.
        SessionManager.reset();
        RequestContext.get().setUserId(USER);
        country = record("bd_country", "name", "中国");
        // Stored under the country's id, so the preview finds the flag logo from the file's tax
        // region.
        record("hbss_nationality", "id", country.get("id"), "name", "中国", "logo", "/flags/cn.png");
        SITBSService.setCountryId("itc", country.getString("id"));
        person = record("hrpi_person", "name", "张三", "empnumber", "E001");
        org = record("bos_org", "name", "个税业务单元");
        province = record("bd_admindivision", "name", "广东省", "isleaf", false);
        leafDivision = record("bd_admindivision", "name", "南山区", "isleaf", true);
        DynamicObject entry = new DynamicObject("hbss_taxunit_entry");
        entry.set("admindivision", leafDivision);
        entry.set("maintaxplace", true);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(entry);
        taxUnit = record("hbss_taxunit", "name", "纳税单位", "createorg", org, "taxentry", entries);
        adminOrg = record("haos_adminorghr", "name", "研发中心");
        idCard = record("hbss_credentialstype", "number", "1010_S", "name", "居民身份证");
        // Files whose attachadminorg is adminOrg are the ones the list shows USER.
        HRPermissionServiceHelper.grant(USER, HRPermissionServiceHelper.ADMIN_ORG, adminOrg.get("id"));
        HRPermissionServiceHelper.grant(USER, HRPermissionServiceHelper.PERM_ITEM, "itc_taxfile/" + ADD, "itc_taxfile/" + ACTIVATE);
        // ADD on every related card entity lets a placeholder's add link create its card.
        for (String card : TaxFileDBHelper.RELATED_ENTITIES) {
            HRPermissionServiceHelper.grant(USER, HRPermissionServiceHelper.PERM_ITEM, card + "/" + ADD);
        }
    }

    /** Stores a record of the given field/value pairs and returns it with its id. */
    protected static DynamicObject record(String entity, Object... values) {
        DynamicObject record = new DynamicObject(entity);
        // Values alternate name and value; an odd count fails on values[i + 1], and a non-String
        // name fails the cast.
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        new HRBaseServiceHelper(entity).save(record);
        return record;
    }

    /** A stored tax file of the test's person, pending, from 2026-01-01; the pairs given change it. */
    protected DynamicObject taxFile(String number, Object... values) {
        // Stored first with the defaults, then each pair overrides its field and the record is
        // saved again, so a test can replace any default, status included.
        DynamicObject file = record("itc_taxfile", "number", number, "person", person, "org", org, "taxregion", country,
                "taxunit", taxUnit, "adminorg", adminOrg, "attachadminorg", adminOrg, "status", "A", "declarestatus", "0",
                "bsed", date("2026-01-01"));
        for (int i = 0; i < values.length; i += 2) {
            file.set((String) values[i], values[i + 1]);
        }
        new HRBaseServiceHelper("itc_taxfile").save(file);
        return file;
    }

    /**
     * Reads the record back from the store, so a test sees what an operation wrote rather than the
     * copy it holds.
     */
    protected static DynamicObject stored(String entity, Object id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    protected static Date date(String text) {
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            // Wrapped as unchecked so helpers can build records inline.
            throw new IllegalArgumentException(e);
        }
    }

    protected static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("itc_taxfile");
        return (ListView) FormView.open(parameter);
    }

    /** Opens the file page through the row link of the list. */
    protected static FormView openFile(DynamicObject file) {
        // Opens a fresh list on each call, then finds the itc_taxbase page the row link opened.
        openList().clickRowLink(file.get("id"));
        return FormView.find("itc_taxbase");
    }

    /** The page in a card's container of the file page: the card, or its placeholder. */
    protected static FormView card(FormView taxBase, String pageNumber) {
        // The container key drops the first four characters and adds flex: itc_taxperson gives
        // taxpersonflex.
        return taxBase.getContainerPage(pageNumber.substring("itc_".length()) + "flex");
    }

    /** Clicks "new" on a card's placeholder and returns the new card. */
    protected static FormView newCard(FormView taxBase, String pageNumber) {
        // The container is read again because the click replaces the placeholder with the new
        // card.
        card(taxBase, pageNumber).click("newlabel");
        return card(taxBase, pageNumber);
    }
}
