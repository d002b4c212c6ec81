/*
 * Exports tax files from the list and reads back the workbook that gets downloaded. The export
 * runs on the selected rows, or, with none selected, on every file the list shows once a confirm
 * is answered. download waits for the progress form to close, checks its counters and single
 * download action, then parses the workbook into one map per data row, keyed by header text.
 */
package kd.sit.itc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ExportTest extends TaxFileTestBase {

    /**
     * Polls the progress form for up to ten seconds, then fails unless it closed without messages
     * and counted the expected number as both total and complete.
     */
    private static List<Map<String, String>> download(int count) throws Exception {
        FormView progress = FormView.find("itc_exportprogress");
        assertEquals("正在引出人员信息，完成后将自动下载", ((Label) progress.getControl("listname")).getText());
        // Each poll advances the export; the short sleep spaces the polls until the form closes or
        // the deadline passes.
        for (long end = System.currentTimeMillis() + 10_000; progress.isOpen() && System.currentTimeMillis() < end; ) {
            progress.pollProgress();
            Thread.sleep(10);
        }
        assertFalse(progress.isOpen());
        assertEquals(List.of(), progress.getMessages());
        assertEquals(String.valueOf(count), ((Label) progress.getControl("total")).getText());
        assertEquals(String.valueOf(count), ((Label) progress.getControl("complete")).getText());
        // Exactly one client action is expected: the download, whose text after the prefix is the
        // file's URI.
        assertEquals(1, progress.getClientActions().size());
        String action = progress.getClientActions().get(0);
        assertTrue(action.startsWith("download:"), action);
        List<Map<String, String>> rows = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(new File(URI.create(action.substring("download:".length()))))) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 holds the headers; each later row is mapped header to cell text by the
            // header's column index, so tests look up values by header name rather than position.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Map<String, String> row = new HashMap<>();
                for (Cell head : sheet.getRow(0)) {
                    row.put(head.getStringCellValue(), sheet.getRow(r).getCell(head.getColumnIndex()).getStringCellValue());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The selected files are exported at once, one row each with the values of the file and its cards. */
    @Test
    void exportsTheSelectedFiles() throws Exception {
        // The first file is effective with an end date, and its cards supply the ID number and the
        // bank's province columns.
        DynamicObject first = taxFile("TF1", "status", "C", "bsled", date("2026-06-30"));
        record("itc_taxperson", "taxfile", first, "idnumber", "11010519491231002X");
        record("itc_bankcard", "taxfile", first, "province", province);
        DynamicObject second = taxFile("TF2", "person", record("hrpi_person", "name", "李四", "empnumber", "E002"));
        // A third file exists but is not selected, so only two rows come back.
        taxFile("TF3");
        ListView list = openList();
        list.select(first.get("id"), second.get("id"));
        list.clickItem("tbl_exportpersondeclare");
        List<Map<String, String>> rows = download(2);
        assertEquals(2, rows.size());
        assertEquals(List.of("TF1", "张三", "E001", "个税业务单元", "纳税单位", "研发中心", "2026-01-01", "2026-06-30", "C", "0",
                "11010519491231002X", "广东省"), List.of("档案编号", "姓名", "工号", "个税业务单元", "纳税单位", "挂靠行政组织", "生效日期",
                "失效日期", "档案状态", "报送状态", "证件号码", "开户银行省份").stream().map(rows.get(0)::get).toList());
        // Values the second file lacks export as empty text, and its status shows as the default
        // A.
        assertEquals(List.of("TF2", "李四", "E002", "", "A", ""), List.of("档案编号", "姓名", "工号", "失效日期", "档案状态", "证件号码")
                .stream().map(rows.get(1)::get).toList());
    }

    /** With nothing selected: a tip on an empty list, else all the files the list shows after a confirm. */
    @Test
    void exportsAllAfterAConfirm() throws Exception {
        ListView list = openList();
        list.clickItem("tbl_exportpersondeclare");
        // With an empty list the export only shows a tip.
        assertEquals(List.of("暂无数据可以引出。"), list.getMessages());
        taxFile("TF1");
        taxFile("TF2", "status", "C");
        // This file belongs to another admin org and is not among the files the list shows, so the
        // confirm counts two.
        taxFile("TF3", "attachadminorg", record("haos_adminorghr", "name", "他部门"));
        list.clickItem("tbl_exportpersondeclare");
        assertEquals("当前操作将引出2张单据，确认是否引出？", list.getConfirmMessage());
        // Nothing is exported until the confirm is answered.
        assertNull(FormView.find("itc_exportprogress"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("TF1", "TF2"), download(2).stream().map(row -> row.get("档案编号")).toList());
    }
}
