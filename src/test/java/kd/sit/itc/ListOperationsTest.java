/*
 * Runs the list operations on tax files (audit, invalidate, abandon, delete, mark and unmark
 * declaration) and checks the stored status letters, dates and messages, including the refusals.
 * Files start as A unless a status is given; the tests treat C as effective, D as expired and E as
 * abandoned. The file helper re-reads each record from storage, so assertions see what an
 * operation saved rather than the object handed in.
 */
package kd.sit.itc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ListOperationsTest extends TaxFileTestBase {

    /**
     * Refusal suffix for pending or expired files; messages prefix it with the file number.
     */
    private static final String PENDING = ": 您选择的档案已失效或待生效，如果需要修改失效日期，请到档案中修改。";

    private static DynamicObject file(DynamicObject file) {
        return stored("itc_taxfile", file.get("id"));
    }

    private static ListView listWith(DynamicObject... files) {
        ListView list = openList();
        list.select(ids(files));
        return list;
    }

    private static Object[] ids(DynamicObject... files) {
        return List.of(files).stream().map(f -> f.get("id")).toArray();
    }

    /** Audit asks first when a pending file's end date has passed; that file expires, the other takes effect. */
    @Test
    void auditAsksFirstThenExpiresPassedFilesAndActivatesTheOthers() {
        // An end date not later than today on a pending file triggers the confirm.
        DynamicObject passed = taxFile("TF1", "bsled", date("2026-06-30"));
        DynamicObject open = taxFile("TF2");
        ListView list = listWith(passed, open);
        list.clickItem("tbl_audit");
        assertEquals("档案失效日期不晚于今日的，档案状态将更新为已失效，请确认是否继续？", list.getConfirmMessage());
        // Nothing changes before the answer.
        assertEquals("A", file(passed).getString("status"));
        list.answerConfirm(MessageBoxResult.Yes);
        // Yes expires the passed file and makes the other one effective.
        assertEquals("D", file(passed).getString("status"));
        assertEquals("C", file(open).getString("status"));
    }

    /** Invalidate asks the end date in the end-date dialog; the files get it and expire. */
    @Test
    void unableAsksTheEndDateThenTheFilesExpire() {
        DynamicObject first = taxFile("TF1", "status", "C");
        DynamicObject second = taxFile("TF2", "status", "C");
        // Invalidate first opens the end-date dialog; the files keep status C while it is open.
        listWith(first, second).clickItem("tbl_unable");
        FormView dialog = FormView.find("sitbp_brledconfirm");
        assertEquals("C", file(first).getString("status"));
        // The dialog returns an ok click with an end date; once it closes, both files carry that
        // date and status D.
        dialog.returnDataToParent(Map.of("clickStatus", "ok", "bsled", date("2026-06-30")));
        dialog.close();
        for (DynamicObject f : List.of(first, second)) {
            assertEquals("D", file(f).getString("status"));
            assertEquals(date("2026-06-30"), file(f).getDate("bsled"));
        }
    }

    /** Abandon makes the selected files abandoned. */
    @Test
    void abandonMakesTheFilesAbandoned() {
        DynamicObject pending = taxFile("TF1");
        DynamicObject effective = taxFile("TF2", "status", "C");
        ListView list = listWith(pending, effective);
        list.clickItem("tbl_abandon");
        // Pending and effective files alike become abandoned.
        assertEquals(List.of("废弃成功"), list.getMessages());
        assertEquals("E", file(pending).getString("status"));
        assertEquals("E", file(effective).getString("status"));
    }

    /** Delete removes the selected files and their card records, and nothing else. */
    @Test
    void deleteRemovesTheFilesAndTheirCards() {
        DynamicObject gone = taxFile("TF1");
        DynamicObject kept = taxFile("TF2");
        DynamicObject taxPerson = record("itc_taxperson", "taxfile", gone);
        DynamicObject bankCard = record("itc_bankcard", "taxfile", gone);
        DynamicObject keptCard = record("itc_taxperson", "taxfile", kept);
        ListView list = listWith(gone);
        list.clickItem("tbl_delete");
        assertEquals(List.of("删除成功。"), list.getMessages());
        // The list refreshes to show only the file that was kept.
        assertEquals(List.of(kept.get("id")), list.getRows().stream().map(r -> r.get("id")).toList());
        assertNull(stored("itc_taxperson", taxPerson.get("id")));
        assertNull(stored("itc_bankcard", bankCard.get("id")));
        // Card records of the kept file survive.
        assertNotNull(stored("itc_taxperson", keptCard.get("id")));
    }

    /** Mark takes the month's last day from the month dialog; unmark asks first, then clears it. */
    @Test
    void markTakesTheMonthsLastDayAndUnmarkClearsItAfterAsking() {
        DynamicObject tf = taxFile("TF1", "status", "C");
        ListView list = listWith(tf);
        list.clickItem("tbl_mark");
        FormView dialog = FormView.find("itc_markdeclarestatus");
        // Any day of the month works: the stored declare month becomes that month's last day, so a
        // February in a non-leap year gives day 28.
        dialog.getModel().setValue("declaremonth", date("2026-02-01"));
        dialog.click("btnok");
        assertFalse(dialog.isOpen());
        assertEquals("1", file(tf).getString("declarestatus"));
        assertEquals(date("2026-02-28"), file(tf).getDate("declaremonth"));
        list.clickItem("tbl_unmark");
        assertEquals("撤销标记报送时，会将报送月份清空且报送状态由“已报送”变更为“未报送”，请确认是否继续？", list.getConfirmMessage());
        // Unmark changes nothing until confirmed, then clears the month and sets the status back
        // to 0.
        assertEquals("1", file(tf).getString("declarestatus"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("0", file(tf).getString("declarestatus"));
        assertNull(file(tf).getDate("declaremonth"));
        // The list's messages were never cleared, so both success messages are there.
        assertEquals(List.of("标记报送成功。", "撤销标记报送成功。"), list.getMessages());
    }

    /** The list refuses to invalidate wrong statuses, to abandon an abandoned file, and to mark without a month. */
    @Test
    void refusals() {
        DynamicObject pending = taxFile("TF1");
        DynamicObject expired = taxFile("TF2", "status", "D");
        DynamicObject abandoned = taxFile("TF3", "status", "E");
        DynamicObject ended = taxFile("TF4", "status", "C", "bsled", date("2030-06-30"));
        ListView list = listWith(pending);
        list.clickItem("tbl_unable");
        // A single refused file reports straight to the list.
        assertEquals(List.of("TF1" + PENDING), list.getMessages());
        list.select(ids(pending, expired, abandoned, ended));
        // With several selected, refusals go to a result form with counts and one error per file
        // in selection order, and since none passed the end-date dialog never opens.
        list.clickItem("tbl_unable");
        FormView result = FormView.find("sitbp_operationresult");
        assertEquals("共选择4条记录，0条成功，4条失败", result.getFormShowParameter().getCustomParam("message"));
        assertEquals(List.of("TF1" + PENDING, "TF2" + PENDING, "TF3: 已废弃的档案不能失效。",
                "TF4: 您选择的档案失效日期已维护，如果需要修改失效日期，请到档案中修改。"), result.getFormShowParameter().getCustomParam("errors"));
        assertNull(FormView.find("sitbp_brledconfirm"));
        list.select(ids(abandoned));
        list.clickItem("tbl_abandon");
        // The earlier invalidate refusal is still in the list's messages, followed by the abandon
        // refusal.
        assertEquals(List.of("TF1" + PENDING, "TF3: 数据已为废弃状态！"), list.getMessages());
        list.select(ids(pending));
        list.clickItem("tbl_mark");
        FormView dialog = FormView.find("itc_markdeclarestatus");
        dialog.click("btnok");
        // Confirming the mark dialog without a month keeps it open with a message and marks
        // nothing.
        assertTrue(dialog.isOpen());
        assertEquals(List.of("请选择申报月份。"), dialog.getMessages());
        assertEquals("0", file(pending).getString("declarestatus"));
        // None of the refused operations changed a status or the end date.
        assertEquals(List.of("A", "D", "E", "C"), List.of(pending, expired, abandoned, ended).stream()
                .map(f -> file(f).getString("status")).toList());
        assertEquals(date("2030-06-30"), file(ended).getDate("bsled"));
    }

    /** Invalidate and audit leave the files that their rules refuse as they were, and say so once per file. */
    @Test
    void unableAndAuditLeaveRefusedFilesAsTheyWere() {
        DynamicObject open = taxFile("TF1", "status", "C");
        DynamicObject ended = taxFile("TF2", "status", "C", "bsled", date("2026-06-30"));
        DynamicObject pending = taxFile("TF3");
        ListView list = listWith(open, ended, pending);
        list.clickItem("tbl_unable");
        FormView dialog = FormView.find("sitbp_brledconfirm");
        // Only the effective file without an end date is invalidated; the one with an end date and
        // the pending one are left as they were, with one message each.
        dialog.returnDataToParent(Map.of("clickStatus", "ok", "bsled", date("2026-03-31")));
        dialog.close();
        assertEquals(date("2026-03-31"), file(open).getDate("bsled"));
        assertEquals(List.of("D", "C", "A"), List.of(open, ended, pending).stream().map(f -> file(f).getString("status")).toList());
        assertEquals(date("2026-06-30"), file(ended).getDate("bsled"));
        assertEquals(List.of("TF2: 只有已生效且未维护失效日期的档案可以失效。", "TF3: 只有已生效且未维护失效日期的档案可以失效。"), list.getMessages());
        DynamicObject abandoned = taxFile("TF4", "status", "E");
        // Cleared so that only the audit's messages are checked.
        list.getMessages().clear();
        list.select(ids(abandoned, ended, pending));
        list.clickItem("tbl_audit");
        // Audit makes the pending file effective and refuses the others, leaving them unchanged;
        // these messages use a full-width colon.
        assertEquals(List.of("E", "C", "C"), List.of(abandoned, ended, pending).stream().map(f -> file(f).getString("status")).toList());
        assertEquals(List.of("TF2：只有待审核的数据才能审核。", "TF4：只有待审核的数据才能审核。"), list.getMessages());
    }

    /** An operation on the selected rows with none selected is refused before any dialog; new file still opens. */
    @Test
    void operationsOnSelectedRowsNeedASelection() {
        DynamicObject tf = taxFile("TF1", "status", "C");
        ListView list = openList();
        List<String> items = List.of("tbl_audit", "tbl_unable", "tbl_abandon", "tbl_delete", "tbl_mark", "tbl_unmark");
        items.forEach(list::clickItem);
        // Each of the six items gives its own select-data message, with no confirm and no dialog
        // opened.
        assertEquals(items.stream().map(item -> "请选择要执行操作的数据。").toList(), list.getMessages());
        assertNull(list.getConfirmMessage());
        assertNull(FormView.find("sitbp_brledconfirm"));
        assertNull(FormView.find("itc_markdeclarestatus"));
        assertEquals("C", file(tf).getString("status"));
        // New file needs no selection and opens its form.
        list.clickItem("tbl_newfile");
        assertNotNull(FormView.find("itc_taxfile"));
    }
}
