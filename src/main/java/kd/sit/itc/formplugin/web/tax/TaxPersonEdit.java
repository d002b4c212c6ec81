/*
 * Validates and adjusts a tax person edit form. Before save operations, validateFields checks
 * phone length, a minimum age, paired region and detail address fields, and the ID number format,
 * and cancels the operation when a check fails. Before modify operations, controlIdType locks the
 * identity fields for one ID type code. The regpermres and habitres fields have their F7 lookups
 * replaced by an administrative division list opened with the field key as the callback action id.
 * closedCallBack then loads the chosen division and writes it back only if it is a leaf.
 */
package kd.sit.itc.formplugin.web.tax;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;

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
import kd.sit.sitbp.common.util.SITFormatUtils;

public class TaxPersonEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		// The base class registers its own listeners first, so this plugin only adds the region
		// field hooks.
		super.registerListener(e);
		BasedataEdit regPermRes = (BasedataEdit) getControl("regpermres");
		BasedataEdit habitRes = (BasedataEdit) getControl("habitres");
		// Both region fields share this plugin as their F7 listener, and beforeF7Select tells them
		// apart by property name.
		regPermRes.addBeforeF7SelectListener(this);
		habitRes.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Save and save-after-audit run field validation. Modify and modify-after-audit lock the
		// ID fields based on the ID type number already in the data entity. Any other operation
		// key passes through unchanged.
		switch (operateKey){
			case "save":
			case "saveafteraudit":
				validateFields(args);
				break;
			case "modify":
			case "modifyafteraudit":
				controlIdType(getView(),this.getView().getModel().getDataEntity().getString("idtype.number"));
				break;
			default:
		}
	}

	/**
	 * 个人页面保存、审核后保存等操作的字段校验
	 */
	private  void validateFields(BeforeDoOperationEventArgs args){
		// No check returns early, so one save can show several notifications, and each failing
		// check sets cancel on the same args.
		IFormView view = this.getView();
		DynamicObject dataEntity = this.getModel().getDataEntity();

		String phone = dataEntity.getString("phone");
		// A null phone skips this check, while any non-null value whose length differs from 11,
		// for example a 10-character number, cancels the operation.
		if(null != phone && phone.length()!=11){
			view.showErrorNotification(ResManager.loadKDString("手机号码长度不能超过11位。", "TaxPersonEdit_1", "sit-itc-formplugin", new Object[0]));
			args.setCancel(true);
		}

		Date birthDate = dataEntity.getDate("birthdate");
		// Today and the birth date are both converted in the JVM default zone, so the year
		// difference is taken between matching calendar dates.
		LocalDate localDate = Instant.now()
				.atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate localBirthDate = null == birthDate ? null : birthDate.toInstant()
				.atZone(ZoneId.systemDefault()).toLocalDate();
		// A missing birth date makes calculateAge return 0, so it also cancels. A person one day
		// short of their 16th birthday gets 15 and fails.
		if(calculateAge(localBirthDate, localDate)<16){
			view.showErrorNotification(ResManager.loadKDString("年龄必须大于16岁。", "TaxPersonEdit_2", "sit-itc-formplugin", new Object[0]));
			args.setCancel(true);
		}

		String regpermresId = dataEntity.getString("regpermres.id");
		String regpermresInfo = dataEntity.getString("regpermresinfo");
		// A region and its detail address must be filled together: either one without the other
		// cancels with its own message, and both empty passes.
		if(!HRStringUtils.isEmpty(regpermresId) && HRStringUtils.isEmpty(regpermresInfo)){
			view.showErrorNotification(ResManager.loadKDString( "请填写户籍所在地（详细地址）。", "TaxPersonEdit_3", "sit-itc-formplugin", new Object[0]));
			args.setCancel(true);
		}
		if(!HRStringUtils.isEmpty(regpermresInfo) && HRStringUtils.isEmpty(regpermresId)){
			view.showErrorNotification(ResManager.loadKDString( "请填写户籍所在地。", "TaxPersonEdit_5", "sit-itc-formplugin", new Object[0]));
			args.setCancel(true);
		}
		String habitresId = dataEntity.getString("habitres.id");
		String habitresInfo = dataEntity.getString("habitresinfo");
		if(!HRStringUtils.isEmpty(habitresId) && HRStringUtils.isEmpty(habitresInfo)){
			view.showErrorNotification(ResManager.loadKDString( "请填写经常居住地（详细地址）。", "TaxPersonEdit_4", "sit-itc-formplugin", new Object[0]));
			args.setCancel(true);
		}
		if(!HRStringUtils.isEmpty(habitresInfo) && HRStringUtils.isEmpty(habitresId)){
			view.showErrorNotification(ResManager.loadKDString( "请填写经常居住地。", "TaxPersonEdit_6", "sit-itc-formplugin", new Object[0]));
			args.setCancel(true);
		}

		String  idType = dataEntity.getString("idtype.id");
		String idNumber = dataEntity.getString("idnumber");
		// The ID number format is checked only when both the type and the number are present, and
		// any non-empty message from certfTypeCheck is shown as it is.
		if(!HRStringUtils.isEmpty(idType) && !HRStringUtils.isEmpty(idNumber)){
			String  errorMsg =SITFormatUtils.certfTypeCheck(idType,idNumber);
			if(!HRStringUtils.isEmpty(errorMsg)){
				view.showErrorNotification(errorMsg);
				args.setCancel(true);
			}
		}
	}

	/**
	 *  根据出生日期和当前日期计算年龄
	 */
	private int calculateAge(LocalDate birthDate, LocalDate currDate) {
		// Period.between counts only full years, so the day before a birthday still returns the
		// lower age; a null on either side yields 0.
		if (null != birthDate && null != currDate) {
			return Period.between(birthDate, currDate).getYears();
		}else {
			return 0;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		switch (fieldKey){
			case "regpermres":
			case "habitres":
				clickAdmindivisionF7(beforeF7SelectEvent,fieldKey);
			default:
		}

	}
	/**
	 * 点击行政区划F7时，打开行政区划列表，关闭后回调带回所选数据
	 */
	private void clickAdmindivisionF7(BeforeF7SelectEvent event,String fieldKey) {
		BasedataEdit regPermRes = (BasedataEdit) this.getControl("regpermres");
		BasedataEdit habitRes = (BasedataEdit) this.getControl("habitres");
		// Only a click on the F7 button of either region field is intercepted. The default
		// selection is cancelled and the same list parameter is retargeted to bd_admindivision.
		if (regPermRes.isF7Click()|| habitRes.isF7Click()) {
			event.setCancel(true);
			ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
			param.setBillFormId("bd_admindivision");
			// The field key becomes the callback action id, which closedCallBack passes on to
			// afterCloseReg to pick the target field.
			param.setCloseCallBack(new CloseCallBack(this,fieldKey));
			this.getView().showForm(param);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		afterCloseReg(closedCallBackEvent, actionId);
	}

	private void afterCloseReg(ClosedCallBackEvent closedCallBackEvent,String fieldKey) {
		ListSelectedRowCollection returnDataCollection = null;
		if (closedCallBackEvent != null) {
			// 获取返回参数对象
			returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		}
		// Closing the list without a selection gives no return data, so the field is left
		// unchanged.
		if (returnDataCollection == null) {
			return;
		}
		// The primary keys of the selected rows go into an id-in filter, and the isleaf flag of
		// the loaded division decides the outcome.
		Object[] queryPlaceById = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		HRBaseServiceHelper admindivisionHelper = new HRBaseServiceHelper("bd_admindivision");
		QFilter qFilter = new QFilter("id", "in", queryPlaceById);
		DynamicObject dynamicObject = admindivisionHelper.loadDynamicObject(qFilter);
		// A non-leaf division is rejected with a notification and is not written to either field.
		if(!dynamicObject.getBoolean("isleaf")){
			getView().showErrorNotification(ResManager.loadKDString( "请选择最后一级行政区划。", "TaxPersonEdit_0", "sit-itc-formplugin", new Object[0]));
			getView().sendFormAction(getView());
		}else{
			if(HRStringUtils.equals(fieldKey,"regpermres")) {
				getModel().setValue("regpermres", dynamicObject);
			}else if(HRStringUtils.equals(fieldKey,"habitres")){
				getModel().setValue("habitres", dynamicObject);
			}
			// Refreshes the bound field so the newly set division shows at once.
			this.getView().updateView(fieldKey);
		}

	}

	/**
	 * 证件类型编码为1010_S时，不可编辑 证件号码、证件类型、纳税人识别号
	 */
	private void controlIdType(IFormView view, String idType) {
		if (HRStringUtils.isEmpty(idType)) {
			return;
		}
		// Only the exact code 1010_S disables idnumber, idtype and taxpayernum; an empty or
		// different code leaves their enable state as it was.
		if (HRStringUtils.equals("1010_S", idType)) {
			view.setEnable(Boolean.FALSE, new String[]{"idnumber"});
			view.setEnable(Boolean.FALSE, new String[]{"idtype"});
			view.setEnable(Boolean.FALSE, new String[]{"taxpayernum"});
		}
	}

}
