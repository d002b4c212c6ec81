/*
 * Drives the card forms on a tax file page through their toolbar items and checks the messages,
 * form status, stored records and modify lock that follow. Each test builds a file and its card
 * records, opens the file page, takes a card form from it, sets model values and clicks items; the
 * helpers below wrap the steps that repeat. The save helper clears the card's messages before
 * clicking, so each returned list holds only that click's output and consecutive save assertions
 * can compare exact lists. Some tests switch the request user or change the stored file midway, so
 * the order of steps inside a test matters.
 */
package kd.sit.itc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;

/**
 * The cards of the file page: adding, saving, modifying and cancelling them, and each card's rules.
 */
class CardEditTest extends TaxFileTestBase {

    /**
     * The six edit items of a card toolbar, normal and after-audit variants; the status tests loop
     * over all of them to prove that only one is visible for a status, or that none is.
     */
    private static final String[] EDIT_ITEMS = {"advbar_save", "advbar_modify", "advbar_modifyafteraudit",
            "advbar_saveafteraudit", "advbar_cancel", "advbar_cancelafteraudit"};

    /**
     * Clearing first keeps messages from an earlier click out of the result; an empty list
     * therefore means this save passed every rule.
     */
    private static List<String> save(FormView card) {
        card.getMessages().clear();
        card.clickItem("advbar_save");
        return card.getMessages();
    }

    /**
     * Read from the show parameter, so it follows the card as it moves between ADDNEW, EDIT and
     * VIEW.
     */
    private static OperationStatus status(FormView card) {
        return card.getFormShowParameter().getStatus();
    }

    /**
     * Looks up the mutex held for the modify operation on this bank card's id; tests expect a lock
     * while the card is in edit and none after save, cancel or a refused modify.
     */
    private static Map<String, String> lock(DynamicObject bankCard) {
        return DataMutex.create().getLockInfo(bankCard.getString("id"), "modify", "itc_bankcard");
    }

    /**
     * Loads every record of the given entity whose taxfile field equals the file's id, so tests
     * can count them or read the first one saved.
     */
    private static DynamicObject[] storedOf(String entity, DynamicObject file) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[]{new QFilter("taxfile", "=", file.get("id"))});
    }

    /**
     * Midnight in the system zone of today minus the years plus the days. ago(16, 0) is exactly
     * sixteen years back and passes the age rule; ago(16, 1) is one day later, so that person is
     * still under sixteen and is refused.
     */
    private static Date ago(int years, int days) {
        return Date.from(LocalDate.now().minusYears(years).plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Pressing F7 on a division field returns null here, so the division list is found by its form
     * id and rows are picked from it directly.
     */
    private static ListView divisionPicker() {
        return (ListView) FormView.find("bos_list");
    }

    /** A new card is tied to the file, cancel brings the placeholder back, save shows it in view mode and in the preview. */
    @Test
    void newCardIsTiedToTheFileAndSavedIntoViewModeAndThePreview() {
        DynamicObject file = taxFile("TF1");
        FormView taxBase = openFile(file);
        // Cancelling a new card puts the empty placeholder form back in its place, which is why
        // the card is fetched again below.
        newCard(taxBase, "itc_taxperson").clickItem("advbar_cancel");
        FormView placeholder = card(taxBase, "itc_taxperson");
        assertEquals("itc_nullpage", placeholder.getFormShowParameter().getFormId());
        assertEquals("暂无个人信息", ((Label) placeholder.getControl("cardname")).getText());
        // A second new card starts fresh; the cancelled one left nothing behind.
        FormView card = newCard(taxBase, "itc_taxperson");
        card.getModel().setValue("name", "李四");
        card.getModel().setValue("birthdate", date("1990-03-07"));
        assertEquals(List.of(), save(card));
        // A passing save moves the card to view mode.
        assertEquals(OperationStatus.VIEW, status(card));
        assertTrue(card.isVisible("advbar_modify"));
        // The file was created without a status, so the card offers plain modify rather than the
        // after-audit item.
        assertFalse(card.isVisible("advbar_modifyafteraudit"));
        assertEquals("李四", storedOf("itc_taxperson", file)[0].getString("name"));
        FormView preview = card(taxBase, "itc_taxfile_preview");
        // The preview fills in after a progress poll; reading the label before it would not see
        // the saved name.
        preview.pollProgress();
        assertEquals("李四", ((Label) preview.getControl("name")).getText());
    }

    /** Modify locks the record; start must be before end; save and cancel release the lock; a past end expires the record. */
    @Test
    void modifyLocksUntilSaveOrCancelAndStartMustBeBeforeEnd() {
        DynamicObject file = taxFile("TF1");
        // A pending record (status A) with a start date, so the card opens in view mode with
        // modify available.
        DynamicObject bank = record("itc_bankcard", "taxfile", file, "number", "6222", "bsed", date("2026-01-01"), "status", "A");
        FormView card = card(openFile(file), "itc_bankcard");
        card.clickItem("advbar_modify");
        assertEquals(OperationStatus.EDIT, status(card));
        assertNotNull(lock(bank));
        // An end date equal to the start is refused: the start must be strictly before the end.
        card.getModel().setValue("bsled", date("2026-01-01"));
        assertEquals(List.of("生效日期必须早于失效日期。"), save(card));
        // A refused save leaves the card in edit and keeps the lock.
        assertNotNull(lock(bank));
        // Both dates lie in the past, so the passing save stores the record as expired (D) and
        // releases the lock.
        card.getModel().setValue("bsed", date("2000-01-01"));
        card.getModel().setValue("bsled", date("2000-01-02"));
        assertEquals(List.of(), save(card));
        assertNull(lock(bank));
        assertEquals("D", stored("itc_bankcard", bank.get("id")).getString("status"));
        // Cancel drops the edited number, restores the stored one and also releases the lock.
        card.clickItem("advbar_modify");
        card.getModel().setValue("number", "6223");
        card.clickItem("advbar_cancel");
        assertNull(lock(bank));
        assertEquals("6222", card.getModel().getValue("number"));
    }

    /** Two pages of one file add the same card: the later save is refused. */
    @Test
    void aSecondRecordOfOneCardForOneFileIsRefused() {
        DynamicObject file = taxFile("TF1");
        FormView mine = newCard(openFile(file), "itc_bankcard");
        // The second page runs as another user, who needs the add permission for the bank card
        // before the file page is opened.
        RequestContext.get().setUserId("2");
        HRPermissionServiceHelper.grant("2", HRPermissionServiceHelper.PERM_ITEM, "itc_bankcard/" + ADD);
        FormView theirs = newCard(openFile(file), "itc_bankcard");
        theirs.getModel().setValue("bsed", date("2026-02-01"));
        // The first save of the two wins.
        assertEquals(List.of(), save(theirs));
        mine.getModel().setValue("bsed", date("2026-03-01"));
        // The later save is refused with the concurrent-add message, the card stays in add-new
        // mode and only one record exists.
        assertEquals(List.of("在您添加该记录期间，另一个用户也添加并保存了，因此该记录不会进行保存，请先退出和确认是否还需要修改。"), save(mine));
        assertEquals(OperationStatus.ADDNEW, status(mine));
        assertEquals(1, storedOf("itc_bankcard", file).length);
    }

    /** Effective cards are changed only after audit and keep their status; abandoned cards show no edit item. */
    @Test
    void toolbarFollowsTheStatusAndEffectiveCardsAreChangedAfterAudit() {
        // An effective file (C) with an effective bank card and an abandoned (E) special info
        // card.
        DynamicObject file = taxFile("TF1", "status", "C");
        DynamicObject bank = record("itc_bankcard", "taxfile", file, "number", "6222", "bsed", date("2026-01-01"), "status", "C");
        record("itc_specialinfo", "taxfile", file, "bsed", date("2026-01-01"), "status", "E");
        FormView taxBase = openFile(file);
        FormView card = card(taxBase, "itc_bankcard");
        for (String item : EDIT_ITEMS) {
            // On the effective card only the after-audit modify item shows; on the abandoned card
            // none of the six shows.
            assertEquals(item.equals("advbar_modifyafteraudit"), card.isVisible(item), item);
            assertFalse(card(taxBase, "itc_specialinfo").isVisible(item), item);
        }
        // After-audit modify enters edit and swaps in the after-audit save and cancel items.
        card.clickItem("advbar_modifyafteraudit");
        assertEquals(OperationStatus.EDIT, status(card));
        assertTrue(card.isVisible("advbar_saveafteraudit") && card.isVisible("advbar_cancelafteraudit"));
        card.getModel().setValue("number", "6223");
        card.clickItem("advbar_saveafteraudit");
        assertEquals(OperationStatus.VIEW, status(card));
        // The after-audit save stores the change, keeps status C, releases the lock and returns to
        // the after-audit modify item.
        assertEquals("6223", stored("itc_bankcard", bank.get("id")).getString("number"));
        assertEquals("C", stored("itc_bankcard", bank.get("id")).getString("status"));
        assertNull(lock(bank));
        assertTrue(card.isVisible("advbar_modifyafteraudit"));
        assertFalse(card.isVisible("advbar_saveafteraudit"));
        // A card added to an effective file is saved straight as effective and then offers only
        // after-audit modify.
        FormView investor = newCard(taxBase, "itc_investor");
        investor.getModel().setValue("bsed", date("2026-01-01"));
        assertEquals(List.of(), save(investor));
        assertEquals("C", storedOf("itc_investor", file)[0].getString("status"));
        assertTrue(investor.isVisible("advbar_modifyafteraudit"));
        assertFalse(investor.isVisible("advbar_modify"));
    }

    /** Once the file is abandoned, save and modify on its cards are refused on the file page and every edit item hides. */
    @Test
    void anAbandonedFileBlocksSaveAndModify() {
        DynamicObject file = taxFile("TF1");
        DynamicObject bank = record("itc_bankcard", "taxfile", file, "number", "6222", "bsed", date("2026-01-01"), "status", "A");
        // Both pages are opened before the file is abandoned, so each still shows it in its
        // earlier state.
        FormView adding = openFile(file);
        FormView special = newCard(adding, "itc_specialinfo");
        special.getModel().setValue("bsed", date("2026-01-01"));
        FormView viewing = openFile(file);
        // The file is abandoned by saving it directly, behind the backs of both open pages.
        file.set("status", "E");
        new HRBaseServiceHelper("itc_taxfile").save(file);
        special.clickItem("advbar_save");
        // The refusal appears on the file page, not on the card, and nothing is stored.
        assertEquals(List.of("该档案已废弃，不能操作。"), adding.getMessages());
        assertEquals(0, storedOf("itc_specialinfo", file).length);
        FormView card = card(viewing, "itc_bankcard");
        card.clickItem("advbar_modify");
        // Modify is refused the same way and takes no lock.
        assertEquals(List.of("该档案已废弃，不能操作。"), viewing.getMessages());
        assertNull(lock(bank));
        // Afterwards both cards hide every edit item.
        for (String item : EDIT_ITEMS) {
            assertFalse(special.isVisible(item) || card.isVisible(item), item);
        }
    }

    /** The tax person card checks phone, age, address pairs and ID number, takes leaf divisions only, and locks ID fields of ID cards. */
    @Test
    void taxPersonCardChecksItsFieldsAndLocksIdFieldsOfIdCards() {
        FormView card = newCard(openFile(taxFile("TF1")), "itc_taxperson");
        IDataModel model = card.getModel();
        // An empty card fails only the age rule.
        assertEquals(List.of("年龄必须大于16岁。"), save(card));
        // Each value below breaks one rule; the messages come back in the order phone, age,
        // registered address detail, habitual residence, ID check digit.
        model.setValue("phone", "1380013800");
        model.setValue("birthdate", ago(16, 1));
        // A registered-residence division without its detailed address, and a habitual-residence
        // detail without its division: each half of a pair demands the other.
        model.setValue("regpermres", leafDivision);
        model.setValue("habitresinfo", "科技园");
        model.setValue("idtype", idCard);
        model.setValue("idnumber", "110105194912310021");
        assertEquals(List.of("手机号码长度不能超过11位。", "年龄必须大于16岁。", "请填写户籍所在地（详细地址）。", "请填写经常居住地。",
                "居民身份证号码校验位不正确。"), save(card));
        // Cleared so that the picker's refusal is the only message checked.
        card.getMessages().clear();
        assertNull(card.pressF7("habitres"));
        // A province is not a leaf division, so the pick is refused and the field stays empty.
        divisionPicker().pick(province.get("id"));
        assertEquals(List.of("请选择最后一级行政区划。"), card.getMessages());
        assertNull(model.getValue("habitres"));
        card.pressF7("habitres");
        divisionPicker().pick(leafDivision.get("id"));
        assertEquals(leafDivision.get("id"), model.getDataEntity().get("habitres.id"));
        model.setValue("phone", "13800138000");
        // Exactly sixteen years back passes the age rule.
        model.setValue("birthdate", ago(16, 0));
        model.setValue("regpermresinfo", "南山大道1号");
        // The same number with a correct check digit passes.
        model.setValue("idnumber", "11010519491231002X");
        assertEquals(List.of(), save(card));
        // With an ID card as ID type, modify keeps the ID type, ID number and taxpayer number
        // fields disabled.
        card.clickItem("advbar_modify");
        assertFalse(card.isEnabled("idnumber") || card.isEnabled("idtype") || card.isEnabled("taxpayernum"));
    }

    /** The employment card needs its dates, enables the situation for later employees and syncs its facts into the file. */
    @Test
    void employmentCardChecksDatesEnablesSituationAndSyncsTheFile() {
        DynamicObject file = taxFile("TF1");
        DynamicObject employee = record("hbss_emptype", "number", "1010_S", "name", "雇员");
        FormView taxBase = openFile(file);
        FormView card = newCard(taxBase, "itc_employment");
        IDataModel model = card.getModel();
        // The employment situation stays disabled until an employment date allows it.
        assertFalse(card.isEnabled("empsituation"));
        model.setValue("emptype", employee);
        model.setValue("personstatus", "0");
        // An employee type with person status 0 requires both the employment date and the leave
        // date.
        assertEquals(List.of("请填写“任职受雇日期”。", "请填写“离职日期”。"), save(card));
        model.setValue("empdate", date("2020-07-01"));
        // The situation becomes enabled for this employment date.
        assertTrue(card.isEnabled("empsituation"));
        model.setValue("empsituation", "1");
        // One day earlier disables the situation again and clears the value already chosen.
        model.setValue("empdate", date("2020-06-30"));
        assertFalse(card.isEnabled("empsituation"));
        assertNull(model.getValue("empsituation"));
        // Person status 1 drops the leave-date requirement.
        model.setValue("personstatus", "1");
        model.setValue("taxpayertype", record("hbss_taxpayertype", "number", "1010_S", "name", "居民"));
        assertEquals(List.of(), save(card));
        // A passing save copies the employment type, taxpayer type and employment date into the
        // stored file, and the file card on the page shows the new person status.
        DynamicObject stored = stored("itc_taxfile", file.get("id"));
        assertEquals("1010_S", stored.getString("emptype.number"));
        assertEquals("1010_S", stored.getString("taxpayertype.number"));
        assertEquals(date("2020-06-30"), stored.getDate("empdate"));
        assertEquals("1", card(taxBase, "itc_taxfile").getModel().getValue("personstatus"));
    }

    /** The overseas card needs entry dates for employees, other ID for foreign IDs with a narrowed picker, and a leaf address. */
    @Test
    void overseasCardChecksDatesOtherIdAndAddress() {
        DynamicObject file = taxFile("TF1");
        // Two credential types exist, but only the first is expected in the narrowed picker.
        DynamicObject otherType = record("hbss_credentialstype", "number", "1250_S", "name", "外国护照");
        record("hbss_credentialstype", "number", "1260_S", "name", "港澳居民来往内地通行证");
        // The tax person's ID type and the employee type set up here are what make this overseas
        // card require entry and departure dates and other ID fields.
        record("itc_taxperson", "taxfile", file, "idtype", record("hbss_credentialstype", "number", "1210_S"), "status", "A");
        record("itc_employment", "taxfile", file, "emptype", record("hbss_emptype", "number", "1010_S"), "status", "A");
        FormView card = newCard(openFile(file), "itc_overseasperson");
        IDataModel model = card.getModel();
        // A contact address detail without its division asks for the contact address.
        model.setValue("addressinfo", "香港中环");
        assertEquals(List.of("请填写“首次入境时间”。", "请填写“预计离境时间”。", "“其他证件类型”为必填项。", "“其他证件号码”为必填项。",
                "请填写“联系地址”。"), save(card));
        ListView picker = card.pressF7("otheridtype");
        // The other-ID picker lists only the one matching credential type.
        assertEquals(List.of(otherType.get("id")), picker.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
        picker.pick(otherType.get("id"));
        assertEquals(otherType.get("id"), model.getDataEntity().get("otheridtype.id"));
        card.getMessages().clear();
        // The address division follows the same leaf-only rule as the tax person card.
        assertNull(card.pressF7("address"));
        divisionPicker().pick(province.get("id"));
        assertEquals(List.of("请选择最后一级行政区划。"), card.getMessages());
        assertNull(model.getValue("address"));
        card.pressF7("address");
        divisionPicker().pick(leafDivision.get("id"));
        model.setValue("otheridnumber", "E1234567");
        model.setValue("firstentrydate", date("2026-01-01"));
        model.setValue("departdate", date("2027-01-01"));
        assertEquals(List.of(), save(card));
        // The leaf division picked through the list is what gets stored.
        assertEquals(leafDivision.get("id"), storedOf("itc_overseasperson", file)[0].get("address.id"));
    }

    /** The bank card needs a start date once anything is filled, and an empty one is refused. */
    @Test
    void bankCardNeedsAStartDateAndRefusesAnEmptyCard() {
        DynamicObject file = taxFile("TF1");
        FormView card = newCard(openFile(file), "itc_bankcard");
        // A card with nothing filled is refused as empty.
        assertEquals(List.of("请填写“银行卡信息”。"), save(card));
        card.getModel().setValue("number", "6222");
        // Once any field is filled, the start date becomes required.
        assertEquals(List.of("请填写“生效日期”。"), save(card));
        card.getModel().setValue("bsed", date("2026-01-01"));
        assertEquals(List.of(), save(card));
        assertEquals("6222", storedOf("itc_bankcard", file)[0].getString("number"));
    }

    /** The investor card needs a start date, a ratio for a positive total, and refuses an empty card. */
    @Test
    void investorCardNeedsAStartDateAndARatioAndRefusesAnEmptyCard() {
        DynamicObject file = taxFile("TF1");
        FormView card = newCard(openFile(file), "itc_investor");
        assertEquals(List.of("请填写“股东投资者信息”。"), save(card));
        card.getModel().setValue("investtotal", new BigDecimal("100"));
        // A positive total requires a ratio; both missing messages come back, date first.
        assertEquals(List.of("请填写“生效日期”。", "请填写“个人投资比例（%）”。"), save(card));
        card.getModel().setValue("investratio", new BigDecimal("20"));
        card.getModel().setValue("bsed", date("2026-01-01"));
        assertEquals(List.of(), save(card));
        assertEquals(new BigDecimal("20"), storedOf("itc_investor", file)[0].getBigDecimal("investratio"));
    }

    /** The special info card needs a start date, a certificate number for a disability, and refuses an empty card. */
    @Test
    void specialInfoCardNeedsAStartDateAndACertificateAndRefusesAnEmptyCard() {
        DynamicObject file = taxFile("TF1");
        FormView card = newCard(openFile(file), "itc_specialinfo");
        assertEquals(List.of("请填写“特殊信息”。"), save(card));
        card.getModel().setValue("disability", "1");
        // Marking a disability requires its certificate number besides the start date.
        assertEquals(List.of("请填写“生效日期”。", "请填写“残疾证号”。"), save(card));
        card.getModel().setValue("disabilitynum", "C001");
        card.getModel().setValue("bsed", date("2026-01-01"));
        assertEquals(List.of(), save(card));
        assertEquals("C001", storedOf("itc_specialinfo", file)[0].getString("disabilitynum"));
    }
}
