/*
 * Drives a record page embedded in a tax-file base page (parent entity "itc_taxbase"). New records
 * are linked to the parent's tax file, and toolbar buttons are shown according to record status.
 * Save and modify operations are blocked once that tax file is abandoned. Before saving a new
 * record it rejects a second record for the same tax file and maps status C or D to C. After a
 * save it returns to view mode, or on failure resets status to A. Cancelling an unsaved record
 * swaps this page for an empty one and drops it from the parent's cached "pageids" map, which the
 * child-view lookup also reads.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.tax.TaxFileServiceHelper;
import kd.sit.itc.common.utils.TaxFileUtils;

public class TaxFileCommonSetFileIdEdit extends HRDataBaseEdit {

    /**
     * Toolbar item keys. The three "afteraudit" buttons serve records in status C or D, while the
     * plain modify/save/cancel buttons serve other statuses.
     */
    private static final String ADVBAR_MODIFY = "advbar_modify";
    private static final String ADVBAR_SAVE = "advbar_save";
    private static final String ADVBAR_CANCEL = "advbar_cancel";
    private static final String ADVBAR_MODIFYAFTERAUDIT = "advbar_modifyafteraudit";
    private static final String ADVBAR_SAVEAFTERAUDIT = "advbar_saveafteraudit";
    private static final String ADVBAR_CANCELAFTERAUDIT = "advbar_cancelafteraudit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick never receives the cancel buttons of "advtoolbar".
        this.addItemClickListeners("advtoolbar");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Linking happens only when embedded in an itc_taxbase page, whose show parameter must
        // then carry a "relateFileIds" map with an "itc_taxfile" entry.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView && HRStringUtils.equals("itc_taxbase", parentView.getEntityId())) {
            Map<String, String> relateFileIds = (Map) parentView.getFormShowParameter().getCustomParam("relateFileIds");
            String taxFileId = relateFileIds.get("itc_taxfile");
            this.getModel().setValue("taxfile", taxFileId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.opButtonControl();
    }

    /**
     * Status C or D shows only the modify-after-audit entry among edit buttons, and E hides every
     * edit button. Any other non-empty status, such as A, hides the after-audit buttons and shows
     * modify. An empty status leaves visibility unchanged.
     */
    private void opButtonControl() {
        String status = this.getModel().getDataEntity().getString("status");
        if (!HRStringUtils.isEmpty(status)) {
            switch (status) {
                case "C":
                case "D":
                    this.getView().setVisible(Boolean.FALSE, new String[]{ADVBAR_MODIFY, ADVBAR_SAVE, ADVBAR_CANCEL});
                    this.getView().setVisible(Boolean.TRUE, new String[]{ADVBAR_MODIFYAFTERAUDIT});
                    break;
                case "E":
                    this.getView().setVisible(Boolean.FALSE, new String[]{ADVBAR_MODIFYAFTERAUDIT, ADVBAR_MODIFY, ADVBAR_SAVE, ADVBAR_CANCEL});
                    break;
                default:
                    this.getView().setVisible(Boolean.FALSE, new String[]{ADVBAR_MODIFYAFTERAUDIT, ADVBAR_SAVEAFTERAUDIT, ADVBAR_CANCELAFTERAUDIT});
                    this.getView().setVisible(Boolean.TRUE, new String[]{ADVBAR_MODIFY});
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // status stays null and id stays 0 unless the parent is an itc_taxbase page, so standalone
        // use skips every abandonment check below.
        IFormView parentView = this.getView().getParentView();
        String status = null;
        long id = 0L;
        if (null != parentView && HRStringUtils.equals("itc_taxbase", parentView.getEntityId())) {
            String pageId = TaxFileServiceHelper.getPageId(parentView, "itc_taxfile");
            // The status comes from the sibling tax-file page registered under "itc_taxfile", not
            // from this record.
            status = this.getView().getView(pageId).getModel().getDataEntity().getString("status");
            // The parent's "taxfileid" parameter must be a numeric string here, or parseLong
            // throws.
            id = Long.parseLong((String) parentView.getFormShowParameter().getCustomParam("taxfileid"));
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case "save":
                //保存校验档案是否已废弃
                if (0L != id && null != status) {
                    this.validateStatusAndShowTips(args, id);
                    // A cancelled save gets no after-save reset, so saveValidate must not write its status.
                    if (!args.isCancel()) {
                        this.saveValidate(status, args);
                    }
                }
                break;
            case "modify":
            case "modifyafteraudit":
            // These operations only check abandonment; status is neither read nor rewritten.
            case "saveafteraudit":
                //校验档案是否已废弃
                if (0L != id) {
                    this.validateStatusAndShowTips(args, id);
                }
            default:
        }
    }

    /**
     * When the tax file is abandoned, this cancels the operation and shows the tip on the parent.
     * It then hides the toolbar on every cached child page except the preview and refreshes the
     * preview, so no other page can start an edit either.
     */
    private void validateStatusAndShowTips(BeforeDoOperationEventArgs args, long id) {
        if (TaxFileServiceHelper.validateIsAbandonByTaxFile(id)){
            args.setCancel(true);
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作。", "TaxFileCommonSetFileIdEdit_1", "sit-itc-formplugin", new Object[0]));
            // 发送刷新事件
            this.getView().sendFormAction(this.getView().getParentView());
            Map<String, IFormView> childFormView = getChildFormView(this.getView().getParentView());
            for (Map.Entry<String, IFormView> pageNumber : childFormView.entrySet()) {
                if (!HRStringUtils.equals("itc_taxfile_preview", pageNumber.getKey())) {
                    hideAllButton(childFormView.get(pageNumber.getKey()));
                }
            }
            TaxFileUtils.refreshTaxFilePreview(this.getView().getParentView(), this.getView());
        }
    }

    /**
     * Maps each page key in the parent's "pageids" cache to its live view. Ids whose view no
     * longer exists are skipped, and the cache entry must exist or the loop fails on null.
     */
    private Map<String, IFormView> getChildFormView(IFormView view) {
        HRPageCache pageCache = new HRPageCache(view);
        Map<String, String> pageIds = (Map) pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        for (Map.Entry<String, String> pageNumber : pageIds.entrySet()) {
            IFormView baseView = this.getView().getView(pageIds.get(pageNumber.getKey()));
            if (baseView == null) {
                continue;
            }
            childViewMap.put(pageNumber.getKey(), baseView);
        }
        return childViewMap;
    }

    /**
     * On a new record, any existing record of this entity for the same tax file cancels the save,
     * which keeps at most one record per tax file. Otherwise a tax-file status of C or D is
     * written as C: D becomes C, while A is left as is.
     */
    private void saveValidate(String status, BeforeDoOperationEventArgs args) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (operationStatus.compareTo(OperationStatus.ADDNEW) == 0) {
            //校验是否档案级，同一档案级信息不能多人同时新增保存
            Object taxFile = this.getModel().getValue("taxfile");
            if (null != taxFile) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getView().getEntityId());
                // taxfile holds a referenced DynamicObject, so the filter compares its id.
                QFilter qFilter = new QFilter("taxfile.id", "=", ((DynamicObject) taxFile).get("id"));
                boolean isExist = serviceHelper.isExists(new QFilter[]{qFilter});
                if (isExist) {
                    this.getView().showErrorNotification(ResManager.loadKDString("在您添加该记录期间，另一个用户也添加并保存了，因此该记录不会进行保存，请先退出和确认是否还需要修改。", "TaxFileCommonSetFileIdEdit_0", "sit-itc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
        if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                if (null != operationResult) {
                    // Refresh reloads the saved record before opButtonControl reads its status, so
                    // the buttons match what was stored.
                    if (operationResult.isSuccess()) {
                        this.getView().setStatus(OperationStatus.VIEW);
                        this.getView().invokeOperation("refresh");
                        this.opButtonControl();
                        TaxFileUtils.refreshTaxFilePreview(this.getView().getParentView(), this.getView());
                    } else {
                        // Resets any status that saveValidate wrote when the save itself failed.
                        this.getModel().setValue("status", "A");
                    }
                }
                break;
            case "saveafteraudit":
                OperationResult auditOperationResult = args.getOperationResult();
                // saveafteraudit has no failure branch; on failure the page stays in edit mode.
                if (null != auditOperationResult && auditOperationResult.isSuccess()) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                    this.opButtonControl();
                    TaxFileUtils.refreshTaxFilePreview(this.getView().getParentView(), this.getView());
                }
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // A null or "0" id means the record was never saved.
        String pkId = this.getModel().getDataEntity().getString("id");
        switch (itemKey) {
            case ADVBAR_CANCEL://取消
                // A saved record only leaves edit mode and reloads. An unsaved one has nothing to
                // reload, so its page is replaced.
                if (pkId != null && !"0".equals(pkId)) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                } else {
                    // 插入空白页
                    insertNullPage();
                }
                break;
            case ADVBAR_CANCELAFTERAUDIT://取消变更
                // Reloading discards unsaved changes without changing the view status.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;

        }
    }

    /**
     * Opens itc_nullpage in the container named by this form's "pageKey" parameter, passing this
     * form's custom parameters plus its "pageNumber". It then makes the container collapsible and
     * removes "pageNumber" from the parent's "pageids" cache, so getChildFormView no longer
     * returns this page.
     */
    private void insertNullPage() {
        FormShowParameter showParameter = new FormShowParameter();
        String pageKey = (String) this.getView().getFormShowParameter().getCustomParam("pageKey");
        String pageNumber = (String) this.getView().getFormShowParameter().getCustomParam("pageNumber");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(pageKey);
        showParameter.setFormId("itc_nullpage");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("pageNumber", pageNumber);
        showParameter.setCustomParams(customParams);
        IFormView parentView = this.getView().getParentView();
        parentView.showForm(showParameter);

        Map<String, Object> map = new HashMap<>(1);
        map.put("collapsible", Boolean.TRUE);
        parentView.updateControlMetadata(pageKey, map);

        //更新主页面缓存的页面id
        HRPageCache pageCache = new HRPageCache(parentView);
        Map<String, String> pageIds = (Map) pageCache.get("pageids", Map.class);
        pageIds.remove(pageNumber);// 清除存在pageids中的分组信息
        // The edited map is stored again, since changing the map read from the cache does not by
        // itself update the cached value.
        pageCache.remove("pageids");
        pageCache.put("pageids", pageIds);
        // Pushes the new form and metadata change to the parent's client.
        this.getView().sendFormAction(parentView);
    }

    /**
     * Hides all six edit buttons on another page's view. sendFormAction is needed because that
     * view is not the one handling the current request.
     */
    private void hideAllButton(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[]{ADVBAR_MODIFYAFTERAUDIT, ADVBAR_MODIFY, ADVBAR_SAVE, ADVBAR_SAVEAFTERAUDIT, ADVBAR_CANCEL, ADVBAR_CANCELAFTERAUDIT});
        view.updateView("advtoolbar");
        this.getView().sendFormAction(view);
    }
}
