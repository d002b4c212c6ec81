/*
 * Starts the person declaration export from a tax file list after the export_persondeclare
 * operation succeeds. With rows selected, their ids and count go into the page cache and a modal
 * progress form opens at once. With none selected, all list rows are counted, the user confirms,
 * and confirmCallBack opens the form in export-all mode. The progress form receives the task name,
 * the display name and this list page's id, which it passes to the export task.
 */
package kd.sit.itc.formplugin.web.tax.export;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class TaxFileListExportPlugin  extends HRDataBaseList {
    private static final String EVENT_EXPORTPERSONDECLARE = "exportPersonDeclare";


    //region 引出

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed operation result ends here, so no export starts.
        if (operationResult == null) {
            return;
        }

        if (!operationResult.isSuccess()) {
            return;
        }

        if ("export_persondeclare".equals(opKey)) {
            this.exportPersonDeclare();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any answer other than Yes drops the export; the callback id ties the answer back to the
        // confirm shown by exportPersonDeclare.
        if (e.getResult() != MessageBoxResult.Yes) {
            // 确认才继续后续操作
            return;
        }
        switch (e.getCallBackId()) {
            //人员信息
            case EVENT_EXPORTPERSONDECLARE:
                // 启动导出任务 参数：是否引出全部
                this.openExportProgressBar(true);
                break;
            default:
                break;
        }
    }


    /**
     * 选中部分数据和选中全部数据的处理
     */
    private void exportPersonDeclare() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> selectIds = new ArrayList<>(selectedRows.size());
        selectedRows.forEach((obj) -> {
            // Primary keys are cast to Long, so this list's keys must be Long values.
            selectIds.add((Long) obj.getPrimaryKeyValue());
        });
        int count = selectIds.size();
        // 模板ID
        Long templateId = 1130425803624957952L;
        IPageCache pageCache = this.getPageCache();
        // The template id is stored as a string on every export, before the branch on the
        // selection.
        pageCache.put("template", String.valueOf(templateId));

        // No selection means export all. The count then comes from the whole list; for example,
        // 250 rows produce a confirm asking to export 250 bills.
        if (count == 0) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            count = billList.queryBillDataCount();
            if (count == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("暂无数据可以引出。", "TaxFileListExportPlugin_2",
                        "sit-itc-formplugin", new Object[0]));
                return;
            }
            String message = String.format(
                ResManager.loadKDString("当前操作将引出%d张单据，确认是否引出？",
                    "TaxFileListExportPlugin_0", "sit-itc-formplugin",
                    new Object[0]), count);
            // showConfirm does not block: exportTotal is stored right after it, and the form opens
            // later in confirmCallBack.
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(EVENT_EXPORTPERSONDECLARE, this));

            pageCache.put("exportTotal", String.valueOf(count));
        } else {
            // 部分引出
            pageCache.put("exportTotal", String.valueOf(count));
            // For example, 3 selected rows store exportTotal "3" and the Base64-serialized id
            // list, and then isExportALL "false".
            pageCache.put("selectIds", SerializationUtils.serializeToBase64(selectIds));
            this.openExportProgressBar(false);
        }
    }

    /**
     * 打开模态进度条窗体
     *
     * @param isExportAll 是否引出全部
     **/
    private void openExportProgressBar(boolean isExportAll) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("itc_exportprogress");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("entityName",
            ResManager.loadKDString("人员信息", "TaxFileListExportPlugin_1", "sit-itc-formplugin",
                new Object[0]));
        para.setCustomParam("taskName", "personDeclareExportTask");
        para.setCustomParam("pageId", this.getView().getPageId());

        // isExportALL is stored as "true" or "false", and progresspageid records the page id of
        // the form about to open.
        this.getPageCache().put("isExportALL", String.valueOf(isExportAll));
        this.getPageCache().put("progresspageid", para.getPageId());
        this.getView().showForm(para);
    }



}
