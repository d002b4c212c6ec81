/*
 * This plugin drives a host form that embeds several child pages for one tax file. The page ids of
 * those pages are kept in the page cache under "pageids", and their container keys under
 * "targetKeys". Toolbar clicks for activate and refresh are cancelled while child pages are still
 * loading. Both operations first confirm that the file still exists, and activation also checks
 * the overseas-person rule. After the operation, activation runs further checks, audits the
 * base-info child page inside a transaction, then re-embeds every child page and the preview;
 * refresh does the same re-embedding after syncing employment data.
 */
package kd.sit.itc.formplugin.web.tax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sit.itc.business.tax.TaxFileDBHelper;
import kd.sit.itc.business.tax.TaxFileServiceHelper;
import kd.sit.itc.common.utils.TaxFileUtils;

/**
 * 个税档案 - 功能扩展插件
 */
public class TaxFilePlugin extends HRDynamicFormBasePlugin {

    /**
     * Written to only when closing a DataMutex fails and when the audit call throws during
     * activation.
     */
    private static Log logger = LogFactory.getLog(TaxFilePlugin.class);

    /**
     * Operation key handled in beforeDoOperation and afterDoOperation; the toolbar item that
     * triggers it is BTN_VALIDATE.
     */
    private static final String OP_VALIDATE = "donothing_validate"; // 生效操作
    /**
     * Used both as the toolbar item key checked in beforeItemClick and as the control whose
     * visibility is toggled.
     */
    private static final String BTN_VALIDATE = "validatemap"; // 生效
    private static final String OP_REFRESH = "donothing_refresh"; // 刷新操作
    /**
     * Callback id of the expiry confirm dialog; confirmCallBack resumes activation only for this
     * id.
     */
    private static final String EFFECT_FILE_CALLBACK = "effectcallback"; // 档案生效回调

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeItemClick never sees toolbar clicks, so the child-page
        // loading check would not run.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 先获取关联档案实体对象
        DynamicObject taxFileDyobj = TaxFileServiceHelper.getRelateDyObj(getView(), "itc_taxfile");
        // 基于档案状态设置生效按钮可见性
        if (taxFileDyobj != null) {
            // Runs only when a related base-info object is found; otherwise the activate button
            // keeps whatever visibility the form already had.
            setFieldVisibleBaseOnStatus(taxFileDyobj);
        }
    }

    /**
     * 按钮点击时调用, 可以取消本次操作
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        IFormView view = getView();
        String key = evt.getItemKey();
        // The key is matched with a String switch, so a null item key would throw before any case
        // is tested.
        switch (key) {
            case BTN_VALIDATE: // 生效
            // This "refresh" item key differs from the OP_REFRESH operation key; both the item
            // and the activate button wait for child pages to load.
            case "refresh": // 刷新
                // 校验子页面是否加载完毕
                validateCache(view, evt);
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();// 操作标识
        switch (operateKey) {
            case OP_VALIDATE: // 生效
            // Both operations share the existence check, because either would act on a record that
            // another user may have deleted.
            case OP_REFRESH: // 刷新
                // 关联档案页面id
                String taxFilePageId = TaxFileServiceHelper.getPageId(getView(), "itc_taxfile");
                // 关联档案物理id
                String taxFileId = getView().getView(taxFilePageId).getModel().getDataEntity().getString("id");
                // 档案单据并发操作控制, 可能单据已经物理删除
                if (!TaxFileServiceHelper.validateTaxFileIsExist(taxFileId)) {
                    // The operation is cancelled and the method returns here, so the
                    // overseas-person check below never runs for a missing file.
                    getView().showErrorNotification(ResManager.loadKDString("该档案数据不存在，请关闭重试。", "TaxFilePlugin_11", "sit-itc-formplugin",
                            new Object[]{}));
                    args.setCancel(true);
                    return;
                }

                // 外籍人员, 需录入境外人员信息
                if (HRStringUtils.equals(OP_VALIDATE, operateKey)) {
                    // Only activation needs the overseas-person record; refresh only needs the
                    // existence check above.
                    validateOtherField(args, taxFilePageId, taxFileId);
                }
                break;
            default:
                break;
        }
    }

    // 外籍人员, 需录入境外人员信息
    private void validateOtherField(BeforeDoOperationEventArgs args, String taxFilePageId, String taxFileId) {
        // The dependency type number is read from the base-info child page's current data, not
        // from the database. The overseas-person record is looked up by tax file id every time,
        // but the operation is cancelled only when the number is "1020_S" and no record is found.
        String depcyType = getView().getView(taxFilePageId).getModel().getDataEntity().getString("depcytype.number");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_overseasperson");
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        DynamicObject overseasPersonDyObj = serviceHelper.loadDynamicObject(filter);
        if (HRStringUtils.equals("1020_S", depcyType) && overseasPersonDyObj == null) {
            getView().showErrorNotification(ResManager.loadKDString("外籍员工，必须填写境外人员信息。", "TaxFilePlugin_0",
                    "sit-itc-formplugin", new Object[]{}));
            args.setCancel(true);
        }
    }

    // 设置生效按钮可见性
    private void setFieldVisibleBaseOnStatus(DynamicObject taxFileDyobj) {
        // Only status "A" leaves the activate button visible; any other status hides it.
        if (!HRStringUtils.equals("A", taxFileDyobj.getString("status"))) {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_VALIDATE});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{BTN_VALIDATE});
        }
    }

    /**
     * 操作执行后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case OP_VALIDATE: // 生效
                // Activation does nothing when the page was opened without a "taxfileid" custom
                // parameter.
                String taxFileId = (String) getView().getFormShowParameter().getCustomParam("taxfileid");
                if (HRStringUtils.isEmpty(taxFileId)) {
                    return;
                }
                // 获取子页面视图集合
                Map<String, IFormView> childViewMap = getChildFormView();
                // 校验档案是否合法
                if (validateTaxFile(childViewMap, taxFileId)) {
                    // 档案生效
                    effectTaxFile(childViewMap);
                }
                break;
            case OP_REFRESH: //刷新
                // 获取子页面视图集合
                childViewMap = getChildFormView();
                // Employment data is synced into the base info first, so the base-info page
                // re-embedded below shows the updated values.
                IFormView formView = childViewMap.get("itc_employment");
                // 先更新任职经历信息 到 基础信息中任职信息
                if (null != formView) {
                    TaxFileServiceHelper.syncEmploymentToTaxFile(getView(),
                            formView.getModel().getDataEntity().getString("id"));
                }
                // 获取基本信息页面视图
                IFormView taxFileView = childViewMap.get("itc_taxfile");
                // The base-info page must be open and registered, because getChildFormView leaves
                // out pages it cannot resolve.
                DynamicObject taxFileDyobj = taxFileView.getModel().getDataEntity();
                // 重新加载每个子页面
                refreshTaxFileView(taxFileDyobj, childViewMap);
                // 刷新一下预览页签数据！
                refreshPreviewView();
                break;
        }
    }

    /**
     * 由于打开基础信息等子页面时 需要时间！因此需要判断是否加载完子页面
     */
    private void validateCache(IFormView view, BeforeItemClickEvent evt) {
        // Each cached page id is passed to the helper in turn, and the click is cancelled as soon
        // as it returns true for one of them. For example, with pages P1 and P2, a false for P1
        // and a true for P2 cancels the click and shows the wait tip.
        HRPageCache pageCache = new HRPageCache(getView());
        // 获取页面ids
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
        boolean isCancel = false;
        for (Map.Entry<String, String> entry : pageIds.entrySet()) {
            // 判断是否加载完子页面 - 若没有加载完 废弃本次操作！
            isCancel = TaxFileServiceHelper.isChildPageLoaded(view, pageIds.get(entry.getKey()));
            if (isCancel) {
                break;
            }
        }
        if (isCancel) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请等待页面加载完毕重试。", "TaxFilePlugin_12", "sit-itc-formplugin",
                    new Object[]{}));
        }
    }

    // 获取所有子页面
    private Map<String, IFormView> getChildFormView() {
        // Builds a map from page number to live child view; any cached page id that no longer
        // resolves to a view is skipped rather than stored as null.
        HRPageCache pageCache = new HRPageCache(getView());
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : pageIds.entrySet()) {
            IFormView baseView = getView().getView(pageIds.get(entry.getKey()));
            if (baseView == null) {
                continue;
            }
            childViewMap.put(entry.getKey(), baseView);
        }
        return childViewMap;
    }

    private boolean checkPermission(String permItemId, String entityName) {
        // The current user's id comes from the request context and is checked against the given
        // permission item on the given entity.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        return HRPermissionServiceHelper.hasPerm(userId, "17/+CT1QBPNP", entityName, permItemId);
    }

    // 校验档案是否合法
    private boolean validateTaxFile(Map<String, IFormView> childViewMap, String taxFileId) {
        // 校验权限
        boolean hasValidatePerm = checkPermission("/KT6ZLHIL0Y8", "itc_taxfile");
        // Checks run cheapest first: permission, unsaved pages, edit locks, status consistency,
        // then expiry. Expiry is checked last because it opens a dialog and hands activation over
        // to confirmCallBack.
        if (!hasValidatePerm) {
            getView().showErrorNotification(ResManager.loadKDString("您没有”个税业务档案“的”生效“操作的功能权限。",
                    "TaxFilePlugin_10", "sit-itc-formplugin", new Object[]{}));
            return false;
        }
        // 存在未保存子页面
        boolean isExistUnsavePage = isExistUnsavedPage(childViewMap);
        if (isExistUnsavePage) {
            return false;
        }
        // 档案是否已经被锁定
        boolean isExistMutexLock = isExistMutexLock();
        if (isExistMutexLock) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "生效失败！该档案在被编辑中，请等待编辑完成后再进行生效。", "TaxFilePlugin_1", "sit-itc-formplugin",
                    new Object[]{}));
            return false;
        }
        // 校验页面状态和当前档案是否一致
        boolean isValidatePass = isAlreadyValidate();
        // The status the page was opened with no longer matches the stored one. The page is
        // refreshed to reload it, and the user has to activate again.
        if (!isValidatePass) {
            // 更新一下页面状态
            getView().invokeOperation("refresh");
            return false;
        }
        // 校验档案是否失效
        String loseEffectMsg = getFileLoseEffectMsg(taxFileId);
        // A non-empty message means the file's end date has passed; it is run through loadKDString
        // again under key TaxFilePlugin_2 before being shown.
        if (!HRStringUtils.isEmpty(loseEffectMsg)) {
            // 若已失效 则弹出确认框, 确认后继续生效
            getView().showConfirm(ResManager.loadKDString(loseEffectMsg, "TaxFilePlugin_2", "sit-itc-formplugin",
                            new Object[]{}), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(EFFECT_FILE_CALLBACK));
            // Returning false keeps afterDoOperation from activating now; confirmCallBack
            // activates only if the user answers Yes.
            return false;
        }
        return true;
    }

    /**
     * 弹框之后回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, effectTaxFile is called directly, so the earlier checks are not repeated, since
        // they already passed in this attempt.
        super.confirmCallBack(messageBoxClosedEvent);
        // 生效档案 - 档案已经失效
        if (HRStringUtils.equals(EFFECT_FILE_CALLBACK, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 获取所有子页面视图
            Map<String, IFormView> childViewMap = getChildFormView();
            // 生效
            effectTaxFile(childViewMap);
        }
    }

    /**
     * 获取档案失效信息
     */
    private String getFileLoseEffectMsg(String taxFileId) {
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxfile");
        // The file is reloaded from the database by id, so the end date reflects stored data
        // rather than the page model.
        DynamicObject taxFileDyobj = dataServiceHelper.queryOne(taxFileId);
        // 获取档案失效日期
        Date brled = taxFileDyobj.getDate("bsled");
        // 若存在并且结束日期在现在之前, 则代表该档案已经失效
        if (null != brled && brled.before(new Date())) {
            // The end date is compared with the current instant. An end date of today at midnight
            // already counts as past once the day has begun, while an end date of tomorrow or no
            // end date returns the empty string.
            return String.format(ResManager.loadKDString("档案失效日期为%s，档案状态将更新为已失效，请确认是否继续？",
                    "TaxFilePlugin_2", "sit-itc-formplugin", new Object[0]),
                    HRDateTimeUtils.getDateStrWithoutMin(brled));
        }
        return "";
    }

    // 存在未保存子页面
    private boolean isExistUnsavedPage(Map<String, IFormView> childViewMap) {
        // Every child page whose status is anything but VIEW is treated as unsaved. For example,
        // two pages in edit mode give a single error listing both page names joined by "、".
        boolean isExist = false;
        // 储存没有保存子页面
        List<String> unsavedPages = new ArrayList<>();
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            // 若子页面不是查看状态 则加入集合！
            if (viewStatus.compareTo(OperationStatus.VIEW) != 0) {
                unsavedPages.add(pageNumber);
            }
        });
        List<String> unsavedPageName = unsavedPages.stream().map(TaxFileUtils::getPageNameByPageNumber)
                .collect(Collectors.toList());
        String notification = String.join("、", unsavedPageName);
        if (unsavedPageName.size() > 0) {// 若存在则提示
            getView().showErrorNotification(
                    notification + ResManager.loadKDString("页面没有保存，不能进行生效操作！",
                            "TaxFilePlugin_3", "sit-itc-formplugin", new Object[]{}));
            isExist = true;
        }
        return isExist;
    }

    private boolean isExistMutexLock() {
        boolean isMutexLock = false;
        String taxFileId = (String) getView().getFormShowParameter().getCustomParam("taxfileid");
        // With no file id, or an id of "0", there is nothing to lock, so the method reports no
        // lock.
        if (null == taxFileId || HRStringUtils.equals(taxFileId, "0")) {
            return isMutexLock;
        }

        // 查询当前档案关联的其他实体
        Map<String, String> multiEntityPkIds = TaxFileDBHelper.getInstance().queryAllTaxFileRelatedPkId(taxFileId);
        // 加入当前实体
        multiEntityPkIds.put("itc_taxfile", taxFileId);

        if (!multiEntityPkIds.isEmpty()) {
            for (Map.Entry<String, String> multiEntityPkEntrySet : multiEntityPkIds.entrySet()) {
                // Stops at the first entity found locked; the check happens at the top of the next
                // iteration.
                if (isMutexLock) {
                    break;
                }
                isMutexLock = validateChildViewMutexLock(multiEntityPkEntrySet.getKey(),
                        multiEntityPkEntrySet.getValue());
            }
        }
        return isMutexLock;
    }

    /**
     * 校验子页面互斥锁 / 当前页面是否处于编辑状态
     *
     * @param entityId 实体名称
     * @param pkId     数据ID
     */
    private boolean validateChildViewMutexLock(String entityId, String pkId) {
        boolean isMutexLock = false;
        // Asks for lock info in the entity's "modify" mutex group; any non-empty lock info means
        // someone holds an edit lock on that record.
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        DataMutex dataMutex = DataMutex.create();
        try {
            Map<String, String> mutex = dataMutex.getLockInfo(pkId, groupId, entityId);
            // 若锁信息非空 则代表已被锁定
            if (null != mutex && !mutex.isEmpty()) {
                isMutexLock = true;
            }
        } finally {
            // A failure to close is only logged, so the lock result is still returned to the
            // caller.
            try {
                dataMutex.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return isMutexLock;
    }

    /**
     * 校验页面状态和当前档案是否一致
     */
    private boolean isAlreadyValidate() {
        // Compares the "status" custom parameter given when the page opened with the stored
        // status. A file not found in the database counts as a pass.
        boolean isValidatePass = true;
        String taxFileId = (String) getView().getFormShowParameter().getCustomParam("taxfileid");
        String status = (String) getView().getFormShowParameter().getCustomParam("status");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject taxFileDyobj = serviceHelper.queryOne(taxFileId);
        if (null != taxFileDyobj && !HRStringUtils.equals(taxFileDyobj.getString("status"), status)) {
            isValidatePass = false;
        }
        return isValidatePass;
    }

    // 生效
    private void effectTaxFile(Map<String, IFormView> childViewMap) {
        // 获取基本信息子页面
        IFormView taxFileView = childViewMap.get("itc_taxfile");
        // Without an open base-info page, activation silently does nothing.
        if (null != taxFileView) {
            // Starts as true and is cleared only by a failed audit result or a caught exception,
            // which decides whether the post-audit refresh in the finally block runs.
            boolean isValidateSuccess = true; // 是否生效成功
            try {
                // Audit runs inside a required transaction. A failed result or any exception marks
                // it for rollback and clears isValidateSuccess, so the refresh in the finally block
                // runs only after an audit that succeeded.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        // 提交审核
                        OperationResult operationResult = taxFileView.invokeOperation("audit");
                        if (!operationResult.isSuccess()) {
                            isValidateSuccess = false;
                            txHandle.markRollback();
                            getView().showOperationResult(operationResult);
                        }
                    } catch (Exception e) {
                        logger.info("failure of validating file -> error message : " + e);
                        getView().showErrorNotification(ResManager.loadKDString("生效失败！", "TaxFilePlugin_4",
                                "sit-itc-formplugin", new Object[]{}));
                        isValidateSuccess = false;
                        txHandle.markRollback();
                    }
                }
            } finally {
                if (isValidateSuccess) {
                    // The base-info data taken after the audit provides the status that
                    // refreshTaxFileView uses to hide child buttons.
                    DynamicObject taxFileDyobj = taxFileView.getModel().getDataEntity();
                    IFormView formView = childViewMap.get("itc_employment");
                    if (null != formView) {
                        TaxFileServiceHelper.syncEmploymentToTaxFile(getView(),
                                formView.getModel().getDataEntity().getString("id"));
                    }
                    // 刷新所有子页面
                    refreshTaxFileView(taxFileDyobj, childViewMap);
                    // 刷新预览
                    refreshPreviewView();
                    // 隐藏"生效"按钮
                    getView().setVisible(Boolean.FALSE, new String[]{BTN_VALIDATE});
                    // 成功提示
                    getView().showSuccessNotification(ResManager.loadKDString("生效成功！", "TaxFilePlugin_5",
                            "sit-itc-formplugin", new Object[]{}));
                }
            }
        }
    }

    /**
     * Marks the container as collapsible through a client metadata update before a page is
     * embedded into it.
     */
    private static void setParentAdvCollapsible(IFormView formView, String flexKey) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("collapsible", true);
        formView.updateControlMetadata(flexKey, map);
    }

    /**
     * 展示指定页面
     *
     * @param targetKey    页面key
     * @param pageNumber   页面编号
     * @param customParams 自定义参数
     */
    private void embedNullPage(String targetKey, String pageNumber, Map<String, Object> customParams) {

        //设置折叠栏
        setParentAdvCollapsible(getView(), targetKey);
        // 展示容器
        FormShowParameter showParameter = new FormShowParameter();
        // The placeholder page is shown in the container but is never registered in "pageids", so
        // getChildFormView cannot find it.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // 页面编号
        showParameter.setFormId(pageNumber);
        // 启动发送客户端
        showParameter.setSendToClient(true);
        // 参数
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        getView().showForm(showParameter);
    }

    /**
     * 在容器中嵌入子页面
     *
     * @param targetKey    页面key
     * @param pageNumber   页面编号
     * @param pkId         子页面数据主键id
     * @param customParams 自定义参数
     */
    private String syncEmbedPage(String targetKey, String pageNumber, Long pkId, Map<String, Object> customParams) {
        // The caller's customParams map is modified here. When refreshTaxFileView passes the same
        // map for each page, pageKey and pageNumber are overwritten on every call.
        BaseShowParameter showParameter = new BaseShowParameter();
        // 展示在容器内
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // 页面编号
        showParameter.setFormId(pageNumber);
        // 传递页面key和页面编号
        customParams.put("pageKey", targetKey);
        customParams.put("pageNumber", pageNumber);
        showParameter.setCustomParams(customParams);
        // A null or zero pkId opens the page without data and with the default status; otherwise
        // the record opens read-only in VIEW status.
        if (null != pkId && !pkId.equals(0L)) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.VIEW);
        }
        getView().showForm(showParameter);
        // 注册子页面
        pageViewReg(showParameter, pageNumber);
        return showParameter.getPageId();
    }

    private Map<String, Object> getTaxFileParams(DynamicObject taxFileDyobj) {
        // Ids are passed as strings; embedded child pages receive these together with pageKey and
        // pageNumber.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("taxfileid", taxFileDyobj.getString("id"));
        customParams.put("personid", taxFileDyobj.getString("person.id"));
        return customParams;
    }

    /**
     * 若状态是已生效则隐藏按钮
     *
     * @param pageId 页面ID
     * @param status 状态
     */
    private void removeSaveStatusButton(String pageId, String status) {
        IFormView view = getView();
        IFormView childView = view.getView(pageId);
        // 若已经生效 隐藏保存、修改、取消
        if (null != childView && HRStringUtils.equals("C", status)) {
            childView.setVisible(Boolean.FALSE, new String[]{"advbar_save", "advbar_modify", "advbar_cancel"});
            // The child view is changed from the parent's request, so its changes are pushed to
            // the client explicitly.
            view.sendFormAction(childView);
        }
    }

    // 刷新预览页面
    private void refreshPreviewView() {
        // The preview page is found through the cached "pageids". Employment data is queried by
        // the host page's taxfileid parameter, and the preview is updated and sent even when no
        // employment record exists.
        IFormView view = getView();
        HRPageCache pageCache = new HRPageCache(view);
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
        if (null != pageIds) {
            String previewPageId = pageIds.get("itc_taxfile_preview");
            // 获取预览页面对象
            IFormView previewView = view.getView(previewPageId);
            String taxFileId = (String) view.getFormShowParameter().getCustomParam("taxfileid");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_employment");
            QFilter qFilter = new QFilter("taxfile", "=", taxFileId);
            // 查询人员状态和纳税人类型
            DynamicObject employmentDyObj = serviceHelper.queryOne("id,personstatus,taxpayertype.number", qFilter);
            if (null != previewView) {
                if (null != employmentDyObj) {
                    // 页面上设置人员状态回显
                    setLabelValue("personstatus",
                            HRStringUtils.equals(employmentDyObj.getString("personstatus"), "1") ? ResManager.loadKDString("正常", "TaxFilePlugin_6",
                                    "sit-itc-formplugin", new Object[]{}) : ResManager.loadKDString("非正常",
                                    "TaxFilePlugin_7", "sit-itc-formplugin", new Object[]{}),
                            previewView);
                    // 页面上设置纳税人类型回显
                    setLabelValue("taxpayertype",
                            HRStringUtils.equals(employmentDyObj.getString("taxpayertype.number"), "1010_S") ? ResManager.loadKDString("居民",
                                    "TaxFilePlugin_8", "sit-itc-formplugin", new Object[]{}) : ResManager.loadKDString("非居民",
                                    "TaxFilePlugin_9", "sit-itc-formplugin", new Object[]{}),
                            previewView);
                }
                previewView.updateView();
                view.sendFormAction(previewView);
            }
        }
    }

    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        // The control is assumed to be a Label. An empty value leaves both its text and its
        // visibility unchanged.
        Label label = formView.getControl(fieldKey);
        if (!HRStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[]{fieldKey});
        }
    }

    /**
     * 刷新每个子页面的状态
     *
     * @param taxFileDyobj 档案数据
     * @param childViewMap 子页面视图集合
     */
    private void refreshTaxFileView(DynamicObject taxFileDyobj, Map<String, IFormView> childViewMap) {
        // "targetKeys" maps page number to container key. The preview is skipped here because
        // refreshPreviewView handles it. Open pages are re-embedded with their own record, and
        // unopened pages get a placeholder.
        if (null != taxFileDyobj) {
            Map<String, Object> customParams = getTaxFileParams(taxFileDyobj);
            HRPageCache pageCache = new HRPageCache(getView());
            Map<String, String> targetKeys = (Map<String, String>) pageCache.get("targetKeys", Map.class);
            for (Map.Entry<String, String> entry : targetKeys.entrySet()) {
                if (!HRStringUtils.equals("itc_taxfile_preview", entry.getKey())) {
                    IFormView view = childViewMap.get(entry.getKey());
                    if (null != view) {
                        // 子页面已打开 则重新嵌入并按状态隐藏按钮
                        String pageFlex = targetKeys.get(entry.getKey());
                        // An open child whose data has id 0, such as an unsaved new record, is
                        // re-embedded in its default status rather than VIEW.
                        Long pkId = view.getModel().getDataEntity().getLong("id");
                        String pageId = syncEmbedPage(pageFlex, entry.getKey(), pkId, customParams);
                        removeSaveStatusButton(pageId, taxFileDyobj.getString("status"));
                    } else {
                        // 子页面未打开 则嵌入空白页
                        Map<String, Object> params = new HashMap<>(16);
                        String targetFlex = targetKeys.get(entry.getKey());
                        // A fresh map is built for each placeholder, so the pageNumber and pageKey
                        // written here never leak into the shared customParams.
                        params.putAll(customParams);
                        params.put("pageNumber", entry.getKey());
                        params.put("pageKey", targetFlex);
                        embedNullPage(targetFlex, "itc_nullpage", params);
                    }
                }
            }
        }
    }

    // 注册子页面
    private void pageViewReg(BaseShowParameter showParameter, String pageNumber) {
        HRPageCache pageCache = new HRPageCache(getView());
        // Reads the cached map, adds the new page id, and writes the map back so the cache holds
        // the new entry.
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
        pageIds.put(pageNumber, showParameter.getPageId());
        pageCache.put("pageids", pageIds);
    }

}
