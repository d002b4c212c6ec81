/*
 * Edit plugin for overseas-person details, run as a page inside a parent view that holds sibling
 * pages. Those pages are found through TaxFileServiceHelper.getPageId on the parent, then
 * getView(pageId). The ID type on the tax-person page is mapped through a fixed table; the result
 * filters the other-ID-type F7 and decides whether the other ID fields are required. A mouse click
 * on the address F7 opens an admin-division list instead, and its close callback accepts only a
 * leaf division. Save and saveafteraudit run cross-page checks that show errors and cancel the
 * operation.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.tax.TaxFileServiceHelper;

/**
 * @Description 境外人员信息编辑页面插件
 */
public class OverseasPersonEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {

    /**
     * Maps a tax-person ID type number to the only other-ID-type number allowed for it; the four
     * 12x0_S types share 1250_S. A type missing from the map yields null in getIdTypeNumber.
     */
    private static final Map<String, String> idTypeFilterMap = new HashMap<String, String>() {{
        put("1210_S", "1250_S");
        put("1220_S", "1250_S");
        put("1230_S", "1250_S");
        put("1240_S", "1250_S");
        put("1030_S", "1260_S");
        put("1040_S", "1270_S");
    }};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit otherIdType = this.getControl("otheridtype");
        BasedataEdit address = this.getControl("address");
        // Both fields send their F7 events to beforeF7Select, which switches on the property name.
        otherIdType.addBeforeF7SelectListener(this);
        address.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "saveafteraudit":
                // Both operations run the same checks; any failing check cancels the operation.
                validateFields(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the callback created in clickAdmindivisionF7, whose action id is the field key
        // "address", is handled here.
        if(HRStringUtils.equals("address", actionId)){
            afterCloseReg(closedCallBackEvent,actionId);
        }

    }
    /**
     * 回调处理
     */
    private void afterCloseReg(ClosedCallBackEvent closedCallBackEvent, String flag) {
        //获取LISTVIEW带回数据
        ListSelectedRowCollection returnDataCollection = null;
        // With a null event or no returned rows, such as a list closed without a choice, the
        // address is left unchanged.
        if (closedCallBackEvent != null) {
            returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        }
        if (returnDataCollection == null) {
            return;
        }
        // 选中的地区id
        Object[] queryPlaceById = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        HRBaseServiceHelper admindivisionHelper = new HRBaseServiceHelper("bd_admindivision");
        QFilter qFilter = new QFilter("id", "in", queryPlaceById);
        DynamicObject dynamicObject = admindivisionHelper.loadDynamicObject(qFilter);
        // A non-leaf division is rejected with a notification, and the field keeps its old value.
        if(!dynamicObject.getBoolean("isleaf")){
            // 请选择最后一级行政区划。
            this.getView().showErrorNotification(ResManager.loadKDString("请选择最后一级行政区划。", "OverseasPersonEdit_2", "sit-itc-formplugin",new Object[0]));
        } else {
            this.getView().getModel().setValue("address", dynamicObject);
            // The value is set on the model first, then the field is refreshed so the front end
            // shows it.
            this.getView().updateView("address");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey){
            case "otheridtype":
                // Null when the tax-person ID type is not in the table.
                String idTypeNumberValue = getIdTypeNumber();
                QFilter qFilter = null;
                if(null != idTypeNumberValue){
                    // For example, a tax-person ID type of 1030_S gives the filter number =
                    // 1260_S, so the list offers only that type.
                    qFilter = new QFilter("number", "=", idTypeNumberValue);
                }
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // For an unmapped ID type the filter passed here is null, so this code does not
                // narrow the list.
                listShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "address":
                clickAdmindivisionF7(beforeF7SelectEvent, fieldKey);
                break;
            default:
                break;
        }
    }

    /**
     * 表单必填校验判断
     */
    private void validateFields(BeforeDoOperationEventArgs args){
        // 任职受雇信息页面
        String employmentPageId = TaxFileServiceHelper.getPageId(this.getView().getParentView(), "itc_employment");
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        if(!HRStringUtils.isEmpty(employmentPageId)) {
            IFormView employmentView = this.getView().getView(employmentPageId);
            String empTypeNumber = employmentView.getModel().getDataEntity().getString("emptype.number");
            // 按任职受雇类型校验入境和离境时间
            if(HRStringUtils.equals("1010_S", empTypeNumber)){
                Date firstEntryDate = dataEntity.getDate("firstentrydate");
                Date departDate = dataEntity.getDate("departdate");
                if(null == firstEntryDate){
                    // 请填写“首次入境时间”。
                    String message = ResManager.loadKDString("请填写“首次入境时间”。", "OverseasPersonEdit_0", "sit-itc-formplugin", new Object[0]);
                    validateTips(args, message);
                }
                if(null == departDate){
                    // 请填写“预计离境时间”。
                    String message = ResManager.loadKDString("请填写“预计离境时间”。", "OverseasPersonEdit_1", "sit-itc-formplugin",new Object[0]);
                    validateTips(args, message);
                }
            }
        }
        // 是否为非大陆籍
        if(null != getIdTypeNumber()){
            String otherIdType = dataEntity.getString("otheridtype");
            String otherIdNumber = dataEntity.getString("otheridnumber");
            if(HRStringUtils.isEmpty(otherIdType)){
                // “其他证件类型”为必填项。
                String message = ResManager.loadKDString("“其他证件类型”为必填项。", "OverseasPersonEdit_3", "sit-itc-formplugin", new Object[0]);
                validateTips(args, message);
            }
            if(HRStringUtils.isEmpty(otherIdNumber)){
                // “其他证件号码”为必填项。
                String message = ResManager.loadKDString("“其他证件号码”为必填项。", "OverseasPersonEdit_4", "sit-itc-formplugin", new Object[0]);
                validateTips(args, message);
            }
        }
        // 联系地址（详细地址）
        String addressId = dataEntity.getString("address.id");
        String addressInfo = dataEntity.getString("addressinfo");
        if(!HRStringUtils.isEmpty(addressId) && HRStringUtils.isEmpty(addressInfo)){
            // 请填写“联系地址（详细地址）”。
            String message = ResManager.loadKDString("请填写“联系地址（详细地址）”。", "OverseasPersonEdit_5", "sit-itc-formplugin",new Object[0]);
            validateTips(args, message);
        }
        if(!HRStringUtils.isEmpty(addressInfo) && HRStringUtils.isEmpty(addressId)){
            // 请填写“联系地址”。
            String message = ResManager.loadKDString("请填写“联系地址”。", "OverseasPersonEdit_6", "sit-itc-formplugin",new Object[0]);
            validateTips(args, message);
        }
    }

    /**
     * 根据证件类型获取对应的其他证件类型编码
     */
    private String getIdTypeNumber(){
        // Reads the tax-person page through the parent, so that page must be registered there for
        // the lookup to work.
        String pageId = TaxFileServiceHelper.getPageId(getView().getParentView(), "itc_taxperson");
        IFormView taxPersonView = this.getView().getView(pageId);
        String idTypeNumber = taxPersonView.getModel().getDataEntity().getString("idtype.number");
        // The result is the mapped other-ID-type number, or null when the ID type has no entry.
        return idTypeFilterMap.get(idTypeNumber);
    }

    /**
     * 提示校验信息并取消操作
     */
    private void validateTips(BeforeDoOperationEventArgs args, String message) {
        // Called once per failed check, so several errors can show in one save while the cancel
        // flag stays true.
        getView().showErrorNotification(message);
        // Sends this view's actions right away so the notification reaches the front end even
        // though the operation is cancelled.
        getView().sendFormAction(getView());
        args.setCancel(true);
    }

    /**
     * 打开行政区划F7，并设置关闭回调
     */
    private void clickAdmindivisionF7(BeforeF7SelectEvent event, String fieldKey) {
        BasedataEdit address = this.getControl("address");
        // Only a mouse click on the F7 is taken over; in any other case the default selection
        // proceeds.
        if(address.isF7Click()){
            // The default F7 is cancelled, and its show parameter is reused for the admin-division
            // list.
            event.setCancel(true);
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            param.setBillFormId("bd_admindivision");
            // The callback action id is the field key, which closedCallBack matches against
            // "address".
            param.setCloseCallBack(new CloseCallBack(this, fieldKey));
            this.getView().showForm(param);
        }
    }

}
