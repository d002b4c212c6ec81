/*
 * Tests the tax-file page that a list row link opens: its embedded cards and placeholders, the
 * preview, the activation button validatemap, refresh and the placeholder's add link. Each test
 * stores records through TaxFileTestBase, opens the page with openFile and reaches an embedded
 * page through card. The container is looked up again after an action because activation, refresh
 * and adding replace the page inside it. Messages accumulate in getMessages, so a test that clicks
 * several times checks them together at the end.
 */
package kd.sit.itc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;

/**
 * The file page: its cards, preview, activation, refresh and placeholders.
 */
class TaxFilePageTest extends TaxFileTestBase {

    /**
     * With a tax person record, the page caption is that person's name, and the preview, file and
     * tax person cards show their records. The employment card has no record, so it holds the
     * itc_nullpage placeholder. validatemap shows on the pending file but not on one with status
     * C.
     */
    @Test
    void rowLinkOpensTheFilePageWithItsCardsAndPlaceholders() {
        DynamicObject file = taxFile("TF1");
        DynamicObject taxPerson = record("itc_taxperson", "taxfile", file, "name", "张三", "status", "A");
        FormView taxBase = openFile(file);
        assertEquals("张三", taxBase.getFormShowParameter().getCaption());
        assertEquals("itc_taxfile_preview", card(taxBase, "itc_taxfile_preview").getFormShowParameter().getFormId());
        assertEquals(file.get("id"), card(taxBase, "itc_taxfile").getModel().getDataEntity().get("id"));
        assertEquals(taxPerson.get("id"), card(taxBase, "itc_taxperson").getModel().getDataEntity().get("id"));
        FormView placeholder = card(taxBase, "itc_employment");
        assertEquals("itc_nullpage", placeholder.getFormShowParameter().getFormId());
        assertEquals("暂无任职受雇信息", ((Label) placeholder.getControl("cardname")).getText());
        assertTrue(taxBase.isVisible("validatemap"));
        assertFalse(openFile(taxFile("TF2", "status", "C", "person", record("hrpi_person"))).isVisible("validatemap"));
    }

    /**
     * Reads a Label's text; a control of another kind fails the cast with ClassCastException, as
     * url does for a non-Image.
     */
    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    private static String url(FormView view, String key) {
        return ((Image) view.getControl(key)).getUrl();
    }

    /** The preview shows the stored records and reloads after a card is saved. */
    @Test
    void previewShowsTheStoredRecordsAndReloadsAfterACardIsSaved() {
        DynamicObject file = taxFile("TF1", "status", "C", "declarestatus", "1");
        record("itc_taxperson", "taxfile", file, "name", "张三", "number", "E001", "gender", "2", "nationality", country,
                "emphead", "/photo.png", "birthdate", date("1990-01-01"), "status", "C");
        record("itc_employment", "taxfile", file, "personstatus", "1", "status", "C",
                "taxpayertype", record("hbss_taxpayertype", "number", "1010_S"));
        FormView taxBase = openFile(file);
        FormView preview = card(taxBase, "itc_taxfile_preview");
        // The preview shows display text rather than stored values: adminorg shows the file's org,
        // and taxmanrgn shows the country's name. personstatus, taxpayertype and declarestatus
        // show labels for the codes stored on the employment and file records above.
        assertEquals(List.of("张三", "E001", "个税业务单元", "中国", "纳税单位", "正常", "居民", "已报送"), List.of(text(preview, "name"),
                text(preview, "empnumber"), text(preview, "adminorg"), text(preview, "taxmanrgn"), text(preview, "taxunit"),
                text(preview, "personstatus"), text(preview, "taxpayertype"), text(preview, "declarestatus")));
        // gender and emphead come from the tax person record; the flag is the logo of the
        // hbss_nationality record newSession stores under the country's id.
        assertEquals(List.of("/icons/pc/label/female_16_16.png", "/flags/cn.png", "/photo.png", "/icons/pc/other/hr_yrz_24_24.png"),
                List.of(url(preview, "gender"), url(preview, "country"), url(preview, "emphead"), url(preview, "imageap")));
        assertEquals("已生效", preview.getControlMetadata("imagetxt").get("text"));
        FormView taxPerson = card(taxBase, "itc_taxperson");
        // A card of an audited record is edited through the after-audit items, which activation
        // leaves visible on the file card.
        taxPerson.clickItem("advbar_modifyafteraudit");
        taxPerson.getModel().setValue("name", "李四");
        taxPerson.clickItem("advbar_saveafteraudit");
        // The preview is read only after pollProgress, which lets it take up the save made on the
        // other card.
        preview.pollProgress();
        assertEquals("李四", text(preview, "name"));
    }

    /** Activation audits the file, re-embeds its cards and hides the button. */
    @Test
    void activationAuditsTheFileAndReembedsItsCards() {
        DynamicObject file = taxFile("TF1");
        record("itc_taxperson", "taxfile", file, "name", "张三", "status", "A");
        FormView taxBase = openFile(file);
        // The old tax person page is kept so the test can check that activation closes it and
        // embeds a new one.
        FormView taxPerson = card(taxBase, "itc_taxperson");
        taxBase.clickItem("validatemap");
        assertEquals(List.of("生效成功！"), taxBase.getMessages());
        assertEquals("C", stored("itc_taxfile", file.get("id")).getString("status"));
        assertFalse(taxBase.isVisible("validatemap"));
        assertFalse(taxPerson.isOpen());
        // The re-embedded card of the now-audited record hides plain save, while the file card
        // offers modify after audit.
        assertFalse(card(taxBase, "itc_taxperson").isVisible("advbar_save"));
        assertTrue(card(taxBase, "itc_taxfile").isVisible("advbar_modifyafteraudit"));
    }

    /** Activation refuses a foreign employee without an overseas record, a user without the permission, unsaved cards, a record locked by another edit, a deleted file. */
    @Test
    void activationRefusesWhatItsChecksFind() {
        // Five clicks, each refused for one cause that the lines after it remove, so every click
        // reaches the next check; the messages are compared in click order at the end. The file's
        // depcytype 1020_S, with no itc_overseasperson record, gives the first.
        DynamicObject file = taxFile("TF1", "depcytype", record("hbss_depcytype", "number", "1020_S"));
        DynamicObject taxPersonRecord = record("itc_taxperson", "taxfile", file, "name", "张三", "status", "A");
        FormView taxBase = openFile(file);
        taxBase.clickItem("validatemap");
        record("itc_overseasperson", "taxfile", file, "status", "A");
        // User 2 holds none of the grants newSession gives USER, so it lacks the activate item.
        RequestContext.get().setUserId("2");
        taxBase.clickItem("validatemap");
        RequestContext.get().setUserId(USER);
        FormView taxPerson = card(taxBase, "itc_taxperson");
        taxPerson.clickItem("advbar_modify");
        taxBase.clickItem("validatemap");
        taxPerson.clickItem("advbar_cancel");
        // This lock is never released, yet the last click reports the deleted file, so the
        // existence check comes before the lock check.
        DataMutex.create().require(taxPersonRecord.getString("id"), "itc_taxperson", "modify");
        taxBase.clickItem("validatemap");
        new HRBaseServiceHelper("itc_taxfile").deleteByFilter(new QFilter[]{new QFilter("id", "=", file.get("id"))});
        taxBase.clickItem("validatemap");
        assertEquals(List.of("外籍员工，必须填写境外人员信息。", "您没有”个税业务档案“的”生效“操作的功能权限。",
                "个人信息页面没有保存，不能进行生效操作！", "生效失败！该档案在被编辑中，请等待编辑完成后再进行生效。",
                "该档案数据不存在，请关闭重试。"), taxBase.getMessages());
    }

    /** Activation asks first for a file whose end date has passed, and only refreshes a page whose status is stale. */
    @Test
    void activationAsksForAnExpiredFileAndRefreshesAStaleStatus() {
        // The test takes this bsled to have passed, so activation asks before marking the file
        // expired, with bsled as yyyy-MM-dd in the text.
        DynamicObject expired = taxFile("TF1", "bsed", date("2025-01-01"), "bsled", date("2025-12-31"));
        FormView taxBase = openFile(expired);
        taxBase.clickItem("validatemap");
        assertEquals("档案失效日期为2025-12-31，档案状态将更新为已失效，请确认是否继续？", taxBase.getConfirmMessage());
        // No leaves the stored status A; Yes on a second click stores D instead of activating.
        taxBase.answerConfirm(MessageBoxResult.No);
        assertEquals("A", stored("itc_taxfile", expired.get("id")).getString("status"));
        taxBase.clickItem("validatemap");
        taxBase.answerConfirm(MessageBoxResult.Yes);
        assertEquals("D", stored("itc_taxfile", expired.get("id")).getString("status"));
        DynamicObject stale = taxFile("TF2");
        FormView staleBase = openFile(stale);
        // The stored status is changed behind the page opened while it was A. Clicking then only
        // hides the button and shows no message.
        stale.set("status", "C");
        new HRBaseServiceHelper("itc_taxfile").save(stale);
        staleBase.clickItem("validatemap");
        assertFalse(staleBase.isVisible("validatemap"));
        assertTrue(staleBase.getMessages().isEmpty());
    }

    /** Refresh waits for a card still loading, then syncs the employment record into the file and re-embeds the cards. */
    @Test
    void refreshWaitsForLoadingCardsThenSyncsEmploymentAndReembeds() {
        DynamicObject file = taxFile("TF1");
        DynamicObject empType = record("hbss_emptype", "number", "1010_S");
        record("itc_employment", "taxfile", file, "emptype", empType, "personstatus", "1", "status", "A");
        FormView taxBase = openFile(file);
        HRPageCache cache = new HRPageCache(taxBase);
        // pageids maps each card's page number to the id of its embedded page. It is saved here so
        // it can be restored after faking a card that is still loading.
        Map<String, String> pageIds = cache.get("pageids", Map.class);
        // A loading entry blocks refresh: the user gets a message, and the employment record's
        // emptype is not copied into the file.
        cache.put("pageids", Map.of("itc_bankcard", "loading"));
        taxBase.clickItem("refresh");
        assertEquals(List.of("请等待页面加载完毕重试。"), taxBase.getMessages());
        assertNull(stored("itc_taxfile", file.get("id")).get("emptype"));
        cache.put("pageids", pageIds);
        FormView employment = card(taxBase, "itc_employment");
        taxBase.clickItem("refresh");
        assertEquals(empType.get("id"), stored("itc_taxfile", file.get("id")).get("emptype.id"));
        assertEquals("1", card(taxBase, "itc_taxfile").getModel().getDataEntity().getString("personstatus"));
        assertFalse(employment.isOpen());
        assertTrue(card(taxBase, "itc_employment").isOpen());
    }

    /** A placeholder names its card, "无" for an abandoned file, and adds the card when the user may. */
    @Test
    void placeholderAddsItsCardWhenTheUserMay() {
        // For status E the placeholder names its card with the 无 prefix, not the 暂无 text a pending
        // file shows.
        DynamicObject abandoned = taxFile("TF0", "status", "E");
        assertEquals("无个人信息", text(card(openFile(abandoned), "itc_taxperson"), "cardname"));
        DynamicObject file = taxFile("TF1");
        FormView taxBase = openFile(file);
        FormView placeholder = card(taxBase, "itc_taxperson");
        // User 2 lacks the ADD grant on itc_taxperson, so the click is refused and the placeholder
        // stays open.
        RequestContext.get().setUserId("2");
        placeholder.click("newlabel");
        assertEquals(List.of("您没有业务对象[个人信息]的[新增]操作的功能权限。"), placeholder.getMessages());
        assertTrue(placeholder.isOpen());
        RequestContext.get().setUserId(USER);
        placeholder.click("newlabel");
        FormView taxPerson = card(taxBase, "itc_taxperson");
        assertEquals(OperationStatus.ADDNEW, taxPerson.getFormShowParameter().getStatus());
        assertEquals(file.get("id"), taxPerson.getModel().getDataEntity().get("taxfile.id"));
        // The new card's page id is recorded in pageids under its page number, the map refresh
        // reads for loading cards.
        assertEquals(taxPerson.getPageId(), new HRPageCache(taxBase).get("pageids", Map.class).get("itc_taxperson"));
    }
}
