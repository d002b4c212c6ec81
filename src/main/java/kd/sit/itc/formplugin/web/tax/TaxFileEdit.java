/*
 * Drives the edit form for an individual income tax file. It registers itself as the F7 listener
 * on six base-data fields and narrows each selection list, either by the user's permissions or by
 * the chosen tax unit. It keeps dependent fields in step when the tax unit, org or admin orgs
 * change, and on a new form it restyles two panels and fills a locked tax region. Submit is first
 * checked for duplicate files, overlapping files and a valid date range. A successful submit sets
 * a page-cache flag and closes the form, and beforeClosed reads that flag to return the saved id
 * to the parent.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.tax.TaxFileDBHelper;
import kd.sit.itc.business.tax.TaxFileServiceHelper;
import kd.sit.itc.common.utils.SITMServiceUtils;
import kd.sit.itc.common.utils.TaxFileUtils;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * @Description 个税档案维护
 */
public class TaxFileEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {
    /**
     * All six fields send their F7 events to beforeF7Select, which picks its filtering logic by
     * the property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为各基础资料控件注册F7选择监听
        BasedataEdit adminDivision = (BasedataEdit) this.getControl("admindivision");
        BasedataEdit empGroup = (BasedataEdit) this.getControl("empgroup");
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
        BasedataEdit adminOrg = (BasedataEdit) this.getControl("adminorg");
        BasedataEdit attachAdminOrg = (BasedataEdit) this.getControl("attachadminorg");
        BasedataEdit taxUnit = (BasedataEdit) this.getView().getControl("taxunit");
        adminDivision.addBeforeF7SelectListener(this);
        empGroup.addBeforeF7SelectListener(this);
        orgEdit.addBeforeF7SelectListener(this);
        adminOrg.addBeforeF7SelectListener(this);
        attachAdminOrg.addBeforeF7SelectListener(this);
        taxUnit.addBeforeF7SelectListener(this);
    }

    /**
     * The panel changes, tax region default and reset of the changed flag apply only when the form
     * opens in ADDNEW status; other statuses bind data unchanged.
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        if (viewStatus.equals(OperationStatus.ADDNEW)) {
            //标题置空，去除折叠标记
            Map<String, Object> advConApCtrl = new HashMap<>(16);
            advConApCtrl.put("text","");
            advConApCtrl.put("collapsible",Boolean.FALSE);
            this.getView().updateControlMetadata("advconap",advConApCtrl);

            // Nests the padding map under key p inside the style map under key s, so the panel
            // update carries l=50px at that depth.
            Map<String, Object> fieldPanelapCtrl = new HashMap<>(16);

            Map<String, Object> padding = new HashMap<>(16);
            padding.put("l","50px");
            Map<String, Object> style = new HashMap<>(16);
            style.put("p",padding);
            fieldPanelapCtrl.put("s",style);

            this.getView().updateControlMetadata("fieldsetpanelap",fieldPanelapCtrl);

            //新增时，带出页面公共参数纳税区域的值
            setTaxRegion(this.getView());

            //避免新增回填父页面数据后，点击右上角关闭按钮直接关闭，不弹二次确认
            this.getModel().setDataChanged(false);
        }
    }
    /**
     * Only submit is validated here; validateFields cancels args on any failed check, which stops
     * the submit from running.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "submit":
                this.validateFields(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "submit":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // Only a successful submit closes the form; a failed one keeps the user's edits.
                if (null == operationResult || !operationResult.isSuccess()) {
                    break;
                }
                // beforeClosed returns the file id to the parent only when this flag is present,
                // so a close without a successful submit passes nothing back.
                HRPageCache pageCache = new HRPageCache(this.getView());
                pageCache.put("afterconfirm", Boolean.TRUE);
                this.getView().close();
                break;
                // Save and saveafteraudit keep the form open and only refresh the tax file preview
                // in the parent view.
                case "save":
                case "saveafteraudit":
                TaxFileUtils.refreshTaxFilePreview(this.getView().getParentView(), this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        HRPageCache pageCache = new HRPageCache(this.getView());
        Boolean isContinueClose = (Boolean) pageCache.get("afterconfirm", Boolean.class);
        // A missing cache entry counts as false, so closing without a successful submit returns no
        // data.
        if ((null != isContinueClose) && isContinueClose) {
            // The flag is removed before the id is returned, so each successful submit returns the
            // id once.
            pageCache.remove("afterconfirm");
            this.getView().returnDataToParent(this.getModel().getDataEntity().getString("id"));
        }
    }

    /**
     * Every permission lookup below passes the same entity itc_taxfile and permission item, so
     * each list matches what the user may act on for tax files.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String permEntity = "itc_taxfile";
        String permItemId = "47156aff000000ac";
        switch (fieldKey) {
            case "admindivision":
                // The division list depends on the selected tax unit; with none selected, an error
                // is shown and the F7 is cancelled, because there are no entries to filter by.
                if (this.getModel().getDataEntity().get("taxunit") != null) {
                    String taxUnitId = this.getModel().getDataEntity().getString("taxunit.id");
                    DynamicObjectCollection taxentry = queryTaxUnit(taxUnitId);
                    //仅可选择纳税单位分录中的行政区域
                    List<Long> adminIdList = new ArrayList<>(taxentry.size());
                    for (DynamicObject object : taxentry) {
                        adminIdList.add(object.getLong("admindivision.id"));
                    }
                    // For example, a tax unit whose taxentry rows hold divisions 101 and 102
                    // yields the filter id in (101, 102).
                    QFilter filter = new QFilter("id", "in", adminIdList);
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(filter);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("纳税单位不能为空，请选择纳税单位。", "TaxFileEdit_0", "sit-itc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            case "empgroup":
                // The group set is fetched for every user but applied as a filter only when the
                // user is not a super user.
                Set<Long> empgrpIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("17/+CT1QBPNP", permEntity, permItemId);
                // 超级用户不过滤
                if (!SITPermissionServiceHelper.isSuperUser()  ) {
                    ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", empgrpIds);
                    param.getListFilterParameter().setFilter(filter);
                }
                break;
            case "org":
                // Org narrows its list through the range custom parameter rather than a list
                // filter, and leaves it unset when the user has permission on all orgs.
                HasPermOrgResult permOrgResult = SITPermissionServiceHelper.getPermOrgs("17/+CT1QBPNP", permEntity, permItemId);
                if (!permOrgResult.hasAllOrgPerm()) {
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("range", permOrgResult.getHasPermOrgs());
                }
                break;
            case "adminorg":
            case "attachadminorg":
                Set<Long> adminOrgIds = SITPermissionServiceHelper.getAdminOrgSetByPermItem("17/+CT1QBPNP", permEntity, permItemId, Boolean.TRUE);
                // 超级用户不过滤
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", adminOrgIds);
                    param.getListFilterParameter().setFilter(filter);
                }
                break;
            case "taxunit":
                // An org id of 0 means no org is chosen, so the tax unit F7 is cancelled with a
                // prompt to pick the org first.
                long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
                if (0 != orgId) {
                    if (!SITPermissionServiceHelper.isSuperUser()) {
                        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // Users who are not super users see only the tax units that the base-data
                        // filter for hbss_taxunit allows under the chosen org.
                        QFilter baseDataFilter = SITPermissionServiceHelper.getBaseDataFilter("hbss_taxunit", orgId);
                        param.getListFilterParameter().setFilter(baseDataFilter);
                    }
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择个税业务单元后再选择“纳税单位”。", "TaxFileEdit_4", "sit-itc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the first entry of the change set is read, so the old and new values come from that
     * first change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        // Both admin org ids are read from the entity after the change, so they already hold the
        // new value of whichever field changed.
        String adminOrgId = dataEntity.getString("adminorg.id");
        String attachAdminOrgId = dataEntity.getString("attachadminorg.id");
        switch (fieldKey) {
            case "taxunit":
                //纳税单位改变联动行政区域
                DynamicObject dynamicObject = (DynamicObject) newValue;
                if (null != dynamicObject) {
                    String taxunitid = dynamicObject.getString("id");
                    DynamicObjectCollection taxentry = queryTaxUnit(taxunitid);
                    // Each taxentry row flagged maintaxplace sets admindivision. If several rows
                    // are flagged, the last one wins; if none is, the previous division stays.
                    for (DynamicObject dyObject : taxentry) {
                        if (dyObject.getBoolean("maintaxplace")) {
                            dataModel.setValue("admindivision", dyObject.get("admindivision"));
                        }
                    }
                }else{
                    // Clearing the tax unit also clears the division, since divisions are chosen
                    // from the unit's entries.
                    dataModel.setValue("admindivision",null);
                }
                view.updateView("admindivision");
                break;
            case "adminorg":
            case "attachadminorg":
                //任职机构和挂靠机构改变联动外部托管人员
                TaxFileServiceHelper.setIsEscrowStaff(dataModel, adminOrgId, attachAdminOrgId, view);
                break;
            case "org":
                //个税业务单元变动联动纳税单位为空，行政区域为空
                Object oldValue = changeData.getOldValue();
                String orgId = dataEntity.getString("org.id");
                String taxUnitId = dataEntity.getString("taxunit.id");
                // Both fields are cleared when the org switches from one value to another, or when
                // the org is cleared while a tax unit remains. Picking an org for the first time
                // keeps them.
                if ((null != oldValue && null != newValue) || (HRStringUtils.isEmpty(orgId) && !HRStringUtils.isEmpty(taxUnitId))) {
                    dataModel.setValue("taxunit",null);
                    dataModel.setValue("admindivision",null);
                }
                // Both views are refreshed in every case, even when nothing was cleared.
                view.updateView("taxunit");
                view.updateView("admindivision");
                break;
            default:
                break;
        }
    }

    /**
     * The duplicate and overlap checks both run even if the first fails, so one submit can show
     * two errors. A failed date check returns early and skips the status update.
     */
    private void validateFields(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        DynamicObject dataEntity =this.getView().getModel().getDataEntity();
        if (HRStringUtils.equals("submit", formOperate.getOperateKey())) {
            // 查询是否存在人员编号、个税业务单元、个税管理属地、纳税单位相同的数据
            String personId = dataEntity.getString("person.id");
            String orgId = dataEntity.getString("org.id");
            String taxRegionId = dataEntity.getString("taxregion.id");
            String taxUnitId = dataEntity.getString("taxunit.id");
            // uniqueValidation returns true when a matching file already exists, so true cancels.
            // repeatValidation below works the other way: false means an overlap.
            boolean flag = TaxFileDBHelper.getInstance().uniqueValidation(personId, orgId, taxRegionId,taxUnitId);
            if(flag){
                this.getView().showErrorNotification(ResManager.loadKDString("人员编号、个税业务单元、个税管理属地、纳税单位不允许重复。", "TaxFileEdit_1", "sit-itc-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // 查询相同人员、相同个税管理属地的档案时间范围是否重叠
            boolean repeatFlag = TaxFileDBHelper.getInstance().repeatValidation(dataEntity);
            if (!repeatFlag){
                this.getView().showErrorNotification(ResManager.loadKDString("同一个人员，不允许个税管理属地相同、有效时间重叠的个税档案存在。", "TaxFileEdit_3", "sit-itc-formplugin", new Object[0]));
                args.setCancel(true);
            }

            // 生效日期必须<失效日期
            Date bred = this.getView().getModel().getDataEntity().getDate("bsed");
            Date brled = this.getView().getModel().getDataEntity().getDate("bsled");
            // Equal dates also fail: with both set to the same day, before() is false and the
            // submit is cancelled. If either date is null, the check is skipped.
            if (null != bred && null != brled && (!bred.before(brled))) {
                this.getView().showErrorNotification(ResManager.loadKDString("生效日期必须早于失效日期。", "TaxFileEdit_2", "sit-itc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 失效日期不为空时按失效日期设置档案状态
            // A cancelled submit leaves the status as it was.
            if (brled != null && !args.isCancel()) {
                TaxFileServiceHelper.setTaxFileStatus(brled, this.getView());
            }
        }
    }

    /**
     * Loads the hbss_taxunit record by id and returns its taxentry rows, whose admindivision
     * values feed both the division filter and the main tax place lookup.
     */
    private DynamicObjectCollection queryTaxUnit(String taxUnitId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_taxunit");
        QFilter qFilter = new QFilter("id", "=", taxUnitId);
        DynamicObject dynObject = serviceHelper.loadDynamicObject(qFilter);
        return dynObject.getDynamicObjectCollection("taxentry");
    }

    /**
     * 方法说明: 设置公共参数-纳税区域数据
     * @Param [formView]
     * @Return void
     */
    private void setTaxRegion(IFormView formView) {
        // Asks the sitbs service for the country id tied to this page's service app, writes it
        // into taxregion, and disables the field so it cannot be edited.
        String countryId = (String) SITMServiceUtils.invokeSITService("sitbs", "ISITBSService", "getCountryIdByServiceAppId", new Object[]{this.getView().getServiceAppId(this.getView().getPageId())});
        formView.getModel().setValue("taxregion", countryId);
        formView.setEnable(Boolean.FALSE, new String[]{"taxregion"});
    }
}
