/*
 * Adds list-page behavior for tax files: opening a file from its hyperlink, narrowing company and
 * employee-group filter choices, and guarding the audit, unable, abandon, delete and
 * declare-status operations. Several operations follow a two-pass pattern. beforeDoOperation
 * cancels the first run and shows a confirm box or modal form. confirmCallBack or closedCallBack
 * then re-invokes the same operation with an OperateOption variable set, and that variable makes
 * the second pass skip the prompt. The variables are AUDIT_AFTERCONFIRM for audit,
 * OPPARAM_AFTERCONFIRM for unable, para_declaremonth for marking and isUnmark for unmarking, while
 * afterDoOperation shows success notices and re-enables the list refresh.
 */
package kd.sit.itc.formplugin.web.tax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.tax.TaxFileServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;

import org.apache.commons.lang.StringUtils;

public class TaxFileList extends HRDataBaseList {

    /**
     * Option variable set when audit is re-invoked after a Yes answer; beforeDoOperation checks
     * only whether it is present, not its value.
     */
    private static final String AUDIT_AFTERCONFIRM = "audit_afterconfirm";

    /**
     * Confirm-box callback id that confirmCallBack matches in order to re-run audit.
     */
    private static final String AUDIT_CALLBACK = "audit_callbakc";

    /**
     * Option variable whose presence tells beforeUnable the run comes from addBrledDate, so the
     * checks and the date form are skipped.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * Close-callback id of the end-date form opened by beforeUnable and handled in closedCallBack.
     */
    private static final String CALLBACK_UNABLE = "callback_unable";

    private static final String UNABLE = "unable";

    /**
     * Operate key of the delete button; beforeDoOperation gives it the small batch size and
     * afterDoOperation reports success.
     */
    private static final String BTN_DELETE = "donothing_delete";

    /**
     * Operate key of the new-file button, handled only after the operation in afterDoOperation.
     */
    private static final String BTN_NEWFILE = "donothing_newfile";

    /**
     * Batch size for delete and abandon, kept as a string because it is stored as an option
     * variable.
     */
    private static final String PROGRESSBAR_COUNT = "5";

    private static final Log logger = LogFactory.getLog(TaxFileList.class);

    /**
     * Replaces the default hyperlink navigation: the event is cancelled and the focused row's
     * primary key is handed to doShowFile.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        args.setCancel(true);
        ListView listView = (ListView)this.getView();
        String pkId = String.valueOf(listView.getFocusRowPkId());
        doShowFile(pkId);
    }

    /**
     * Loads the tax file by id and the tax person record whose taxfile reference is that id, then
     * passes both as loaded to TaxFileServiceHelper.openTaxBase with the key and this view.
     */
    private void doShowFile(String pkId){
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject taxFileDyObj = taxFileHelper.loadDynamicObject(qFilter);
        HRBaseServiceHelper taxPersonHelper = new HRBaseServiceHelper("itc_taxperson");
        QFilter filter = new QFilter("taxfile", "=", pkId);
        DynamicObject taxPersonDyObj = taxPersonHelper.loadDynamicObject(filter);
        TaxFileServiceHelper.openTaxBase(pkId,taxFileDyObj,taxPersonDyObj,this.getView());
    }

    /**
     * Adds conditions to F7 pickers in the filter container; fields not listed pass through with
     * their filters unchanged.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "position.company.name":
            case "position.company.id":
                List<QFilter> companyFilters = args.getQfilters();
                // Company choices exclude organizations whose admin org type number equals this
                // value.
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            case "empgroup.id":
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQfilters();
                // Looks up the employee groups tied to the current user for the tax file entity
                // and the given permission item; the result is applied only to users who are not
                // superusers, so superusers see every group.
                Set<Long> empgrpIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("17/+CT1QBPNP",
                        "itc_taxfile","47150e89000000ac");
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    QFilter empGroupFilter = new QFilter("id", "in", empgrpIds);
                    empGroupFilters.add(empGroupFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the same employee-group restriction as filterContainerBeforeF7Select, but to the
     * column filter and only on the name field; super runs first, so its filters stay in the list.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQFilters();
                Set<Long> empgrpIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("17/+CT1QBPNP",
                        "itc_taxfile","47150e89000000ac");
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    QFilter empGroupFilter = new QFilter("id", "in", empgrpIds);
                    empGroupFilters.add(empGroupFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes each operation to its guard; any guard that cancels args stops that operation before
     * it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = formOperate.getOperateKey();

        switch (operKey) {
            case UNABLE:
                beforeUnable(args);
                break;
            case "audit":
                // The confirm appears only when at least one selected file has status A and an end
                // date before now; otherwise audit proceeds without asking.
                DynamicObject[] taxFileDyobjs = getSelectedTaxFileDyobjs();
                if (isHaveLoseEffectFile(taxFileDyobjs)) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    // The second pass from confirmCallBack carries AUDIT_AFTERCONFIRM, so the user
                    // is asked only once for each click.
                    if (!formOperate.getOption().tryGetVariableValue(AUDIT_AFTERCONFIRM, afterConfirm)) {
                        args.setCancel(true);
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(AUDIT_CALLBACK, this);
                        this.getView().showConfirm(ResManager.loadKDString("档案失效日期不晚于今日的，档案状态将更新为已失效，请确认是否继续？", "TaxFileList_0", "sit-itc-formplugin"),
                                MessageBoxOptions.YesNo, listener);
                    }
                }

                break;
            case "abandon":
                selectOneAbandonedTaxFile(args);
                break;
            case BTN_DELETE:
                getProgressBar(formOperate);
                break;
            case "mark_declarestatus":
                markDeclareStatus(args);
                break;
            case "unmark_declarestatus":
                unmarkDeclareStatus(args);
                break;
            default:
                break;
        }

        // Audit and unable run in batches of 500; the guards give these two keys no other batch
        // size, so nothing is overridden.
        if ("audit".equals(formOperate.getOperateKey()) ||
                UNABLE.equals(formOperate.getOperateKey())){
            formOperate.getOption().setVariableValue("batchop_batchsize","500");
        }
    }

    /**
     * Shows success notices and turns the list refresh back on after the operations this plugin
     * guards.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = args.getOperateKey();
        switch (operKey) {
            case BTN_NEWFILE:
                // The new-file button only opens the add-new form here; saving happens in that
                // form, and its key comes back through the "addnew" callback.
                openAddNewSingleTaxFile();
                break;
            case "abandon":
                // For abandon and delete, the refresh is re-enabled only when the operation
                // succeeded.
                if(args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("废弃成功", "TaxFileList_9", "sit-itc-formplugin"));
                    ((IEntityOperate)formOperate).setCancelRefresh(false);
                }
                break;
            case BTN_DELETE:
                if(args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaxFileList_1", "sit-itc-formplugin"));
                    ((IEntityOperate)formOperate).setCancelRefresh(false);
                }
                break;
            case "mark_declarestatus":
                if(args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("标记报送成功。", "TaxFileList_10", "sit-itc-formplugin"));
                }
                ((IEntityOperate)formOperate).setCancelRefresh(false);
                break;
            case "unmark_declarestatus":
                if(args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("撤销标记报送成功。", "TaxFileList_11", "sit-itc-formplugin"));
                }
                ((IEntityOperate)formOperate).setCancelRefresh(false);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the forms this plugin opens: the end-date form for unable, the new-file form and the
     * declare-month form.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case CALLBACK_UNABLE:
                addBrledDate((Map)closedCallBackEvent.getReturnData());
                break;
            case "addnew":
                // The new-file form returns the saved file's primary key as a string; a null or
                // empty key opens nothing.
                String pkId = (String)closedCallBackEvent.getReturnData();
                if (null != pkId && !pkId.isEmpty()) {
                    TaxFileServiceHelper.assembleTaxFileDataAndOpenFormView(pkId,this.getView());
                }
                break;
            case "event_mark_declarestatus":
                Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    String option = (String) returnData.get("option");
                    // Only an "ok" option continues; any other value, or a missing map, drops the
                    // marking.
                    if (StringUtils.equals(option, "ok")){
                        invokeMarkOperate(returnData);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The first pass of mark_declarestatus has no para_declaremonth, so it is cancelled and the
     * month is asked for in a modal form. invokeMarkOperate re-runs it with the month set, and the
     * non-empty value lets that run through.
     */
    private void markDeclareStatus(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String declareMonth = formOperate.getOption().getVariableValue("para_declaremonth", "");
        if (StringUtils.isEmpty(declareMonth)) {
            args.setCancel(true);
            FormShowParameter para = new FormShowParameter();
            para.setFormId("itc_markdeclarestatus");
            para.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "event_mark_declarestatus");
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
    }

    /**
     * Formats the chosen month and re-invokes marking; when the form returned no date, nothing is
     * re-invoked and the click ends silently.
     */
    private void invokeMarkOperate(Map<String, Object> returnData) {
        Date declareMonth = (Date)returnData.get("para_declaremonth");
        OperateOption op = OperateOption.create();
        if (null != declareMonth) {
            String declareMonthStr = HRDateTimeUtils.formatDate(declareMonth);
            op.setVariableValue("para_declaremonth", declareMonthStr);
            this.getView().invokeOperation("mark_declarestatus", op);
        }
    }

    /**
     * isUnmark falls back to "0" on a user click; confirmCallBack re-invokes with "1" after Yes,
     * which skips this confirm.
     */
    private void unmarkDeclareStatus(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String isUnmark = formOperate.getOption().getVariableValue("isUnmark", "0");
        if (StringUtils.equals("0", isUnmark)) {
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("event_unmark_declarestatus", this);
            String confirmTip = ResManager.loadKDString("撤销标记报送时，会将报送月份清空且报送状态由“已报送”变更为“未报送”，请确认是否继续？", "TaxFileList_12",
                    "sit-itc-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo , ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * Runs when the end-date form closes, and only a clickStatus of "ok" continues. The new end
     * date goes into newBrled as a formatted string, or as an empty string when no date came back.
     * OPPARAM_AFTERCONFIRM is also set, so beforeUnable lets this run through.
     */
    private void addBrledDate(Map<String, Object> returnData) {
        if (null != returnData && !returnData.isEmpty()) {
            String clickStatus = (String) returnData.get("clickStatus");
            if (null != clickStatus && HRStringUtils.equals("ok", clickStatus)) {
                Date brled = (Date) returnData.get("bsled");
                OperateOption op = OperateOption.create();
                op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                String brledStr = "";
                if (null != brled) {
                    brledStr = HRDateTimeUtils.formatDate(brled);
                }
                op.setVariableValue("newBrled", brledStr);
                this.getView().invokeOperation(UNABLE, op);
            }
        }
    }

    /**
     * First pass of unable: it cancels the run, checks the selected files, and then either reports
     * failures or opens the end-date form.
     */
    private void beforeUnable(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        RefObject<String> confirm = new RefObject<>();
        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            ListSelectedRowCollection selectedData = formOperate.getListSelectedData();
            int selectedDataSize = selectedData.size();
            // 查询所有的档案
            DynamicObjectCollection taxFileColl = queryFileOriginal("number,status, bsled" , selectedData.getPrimaryKeyValues());
            // 校验是否存在错误的档案状态
            List<String> errorDataMessage = getErrorDataMessage(taxFileColl);
            // Each failing file adds exactly one message, so failSize counts failing files.
            int failSize = errorDataMessage.size();
            // 如果全部不满足条件，返回错误提示信息框
            if (failSize == selectedDataSize) {
                // Several messages go to a result form that lists each one. For example, a single
                // file selected in status E gives one message, which is shown as a tip instead.
                if (errorDataMessage.size() > 1) {
                    String message = String.format(ResManager.loadKDString("共选择%s条记录，%s条成功，%s条失败",
                            "TaxFileList_2", "sit-itc-formplugin"),
                            selectedDataSize, 0, failSize);
                    FormShowParameter parameters = SITShowFormServiceHelper.getOperationResultParameter(
                            ResManager.loadKDString("未完成","TaxFileList_3", "sit-itc-formplugin"), message, errorDataMessage);
                    this.getView().showForm(parameters);
                } else {
                    this.getView().showTipNotification(errorDataMessage.get(0));
                }
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("sitbp_brledconfirm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("操作确认", "TaxFileList_4", "sit-itc-formplugin"));
            parameter.setCustomParam("mustInput", "true");
            CloseCallBack cb = new CloseCallBack(this, CALLBACK_UNABLE);
            parameter.setCloseCallBack(cb);
            this.getView().showForm(parameter);
            formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");

        }
    }

    /**
     * Loads the requested fields of every tax file whose id is among primaryKeyValues.
     */
    private DynamicObjectCollection queryFileOriginal(String selectFields, Object[] primaryKeyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", primaryKeyValues)};
        return helper.queryOriginalCollection(selectFields, filters);
    }

    /**
     * A file passes only with status C and an end date that checkWithBrled accepts. Otherwise
     * status E gets the abandoned-file message. Any status other than A or D, including C with an
     * earlier end date, gets the date-already-maintained message. A and D get the
     * already-expired-or-pending message.
     */
    private List<String> getErrorDataMessage(DynamicObjectCollection dynamicObjects) {
        List<String> errorMessageResult = new ArrayList<>();
        for(DynamicObject dynamicObject : dynamicObjects) {
            if (checkWithStatus(dynamicObject, "C") && checkWithBrled(dynamicObject)) {
                continue;
            }
            if (checkWithStatus(dynamicObject, "E")) {
                String errorMessage = dynamicObject.getString("number")
                        + ResManager.loadKDString(": 已废弃的档案不能失效。", "TaxFileList_5", "sit-itc-formplugin");
                errorMessageResult.add(errorMessage);
                continue;
            }
            if (!checkWithStatus(dynamicObject, "A") &&
                    !checkWithStatus(dynamicObject, "D")) {
                String errorMessage = dynamicObject.getString("number")
                        + ResManager.loadKDString(": 您选择的档案失效日期已维护，如果需要修改失效日期，请到档案中修改。", "TaxFileList_7", "sit-itc-formplugin");
                errorMessageResult.add(errorMessage);
                continue;
            }
            String errorMessage = dynamicObject.getString("number")
                    + ResManager.loadKDString(": 您选择的档案已失效或待生效，如果需要修改失效日期，请到档案中修改。", "TaxFileList_6", "sit-itc-formplugin");
            errorMessageResult.add(errorMessage);

        }
        return errorMessageResult;
    }

    /**
     * True when the file has no end date or its end date is on or after the fixed ceiling date; an
     * end date one day before the ceiling gives false.
     */
    private boolean checkWithBrled(DynamicObject dynamicObject) {
        Date brled = dynamicObject.getDate("bsled");
        if (null != brled && !largeEqualsMaxBrled(brled)) {
            return false;
        }
        return true;
    }

    /**
     * Parses the ceiling on every call; a parse failure is logged and leaves maxBrled null, which
     * makes the result false, so every file with an end date then fails.
     */
    private boolean largeEqualsMaxBrled(Date brled) {
        Date maxBrled = null;
        try {
            maxBrled = HRDateTimeUtils.parseDate("2199-12-31");
        } catch (ParseException e) {
            logger.error(e);
        }
        return null != maxBrled && !brled.before(maxBrled);
    }


    /**
     * Compares the file's status string with the expected status code through
     * HRStringUtils.equals.
     */
    private boolean checkWithStatus(DynamicObject dynamicObject, String status) {
        return HRStringUtils.equals(dynamicObject.getString("status"), status);
    }

    /**
     * Takes the selection from the list view itself rather than from the operation, and queries
     * number, status and bsled for those ids.
     */
    private DynamicObject[] getSelectedTaxFileDyobjs() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Object> selectedRowIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            selectedRowIds.add(selectedRow.getPrimaryKeyValue());
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "in", selectedRowIds.toArray());
        return serviceHelper.query("number, status, bsled", new QFilter[]{qFilter});
    }

    /**
     * Returns at the first file with status A whose end date is strictly before the current
     * moment, time included; an end date stored as today at midnight already counts.
     */
    private boolean isHaveLoseEffectFile(DynamicObject[] taxFileDyObjs) {
         for(DynamicObject taxFileDyobj : taxFileDyObjs) {
             Date brled = taxFileDyobj.getDate("bsled");
             if (HRStringUtils.equals(taxFileDyobj.getString("status"), "A") && null != brled && brled.before(new Date())) {
                 return true;
             }
         }

         return false;
    }

    /**
     * Acts only on Yes; answering No leaves the cancelled operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (evt.getResult() == MessageBoxResult.Yes) {
            switch (callBackId) {
                case AUDIT_CALLBACK:
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(AUDIT_AFTERCONFIRM, "true");
                    // Re-runs audit with the variable set, so beforeDoOperation skips the confirm
                    // this time.
                    this.getView().invokeOperation("audit", operateOption);
                    break;
                case "event_unmark_declarestatus":
                    OperateOption unmarkOperate = OperateOption.create();
                    unmarkOperate.setVariableValue("isUnmark", "1");
                    this.getView().invokeOperation("unmark_declarestatus", unmarkOperate);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Blocks abandon only when exactly one file is selected and it is already in status E. With
     * several files selected, abandoned ones are not filtered here, and the run gets batch size 5.
     */
    private void selectOneAbandonedTaxFile(BeforeDoOperationEventArgs args) {
        DynamicObject[] abandonDyobjs = getSelectedTaxFileDyobjs();
        if (abandonDyobjs.length == 1 && HRStringUtils.equals(abandonDyobjs[0].getString("status"), "E")) {
            this.getView().showTipNotification(abandonDyobjs[0].getString("number")
                    + ResManager.loadKDString(": 数据已为废弃状态！", "TaxFileList_8", "sit-itc-formplugin"));
            args.setCancel(true);
        } else {
            getProgressBar((FormOperate)args.getSource());
        }
    }

    /**
     * Sets only the operation's batch size option, to PROGRESSBAR_COUNT.
     */
    private void getProgressBar(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        option.setVariableValue("batchop_batchsize", PROGRESSBAR_COUNT);
    }

    /**
     * Opens the tax file form modally in add-new mode at a fixed 1000 by 440 pixel size, under the
     * given permission item; closing it returns through the "addnew" callback.
     */
    private void openAddNewSingleTaxFile() {
        BaseShowParameter showParameter = new BaseShowParameter();
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("1000px");
        cssValue.setHeight("440px");
        style.setInlineStyleCss(cssValue);
        showParameter.setOpenStyle(style);
        showParameter.setFormId("itc_taxfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        this.getView().showForm(showParameter);
    }

}
