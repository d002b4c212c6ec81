/*
 * Employment record edit form built on the tax file base. The empsituation field is disabled on
 * new records. It is enabled only when the emptype number is one of three codes and empdate is
 * after a fixed cutoff, and changes to emptype or empdate recompute this. On save it requires
 * empdate, and for some types a quit date. After every operation it syncs the record to the tax
 * file in the parent view.
 */
package kd.sit.itc.formplugin.web.tax;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.tax.TaxFileServiceHelper;

public class EmploymentEdit extends AbstractTaxFileBasePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //新增时情况栏不可编辑
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // On a new record empsituation stays locked until a later modify or field change runs
        // ctrlFieldEnable.
        if (viewStatus.equals(OperationStatus.ADDNEW)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"empsituation"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "saveafteraudit":
                validateFields(args);
                break;
            case "modify":
            case "modifyafteraudit":
                // Entering edit mode reapplies the enable rule, since the stored type and date may
                // call for the field to be enabled.
                ctrlFieldEnable();
                break;
        }
    }

    /**
     * Only changes to emptype or empdate re-evaluate the empsituation field. Other fields are
     * ignored.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "emptype":
            case "empdate":
                ctrlFieldEnable();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //同步任职受雇的信息到个税档案
        TaxFileServiceHelper.syncEmploymentToTaxFile(this.getView().getParentView(),getModel().getDataEntity().getString("id"));
    }

    private void validateFields(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String emptypeNum = dataEntity.getString("emptype.number");
        Date empDate = dataEntity.getDate("empdate");
        Date quitDate = dataEntity.getDate("quitdate");
        String personStatus = dataEntity.getString("personstatus");
        // With no emptype, the number is null and the check is skipped. The code 1050_S is exempt
        // from needing empdate.
        if (null != emptypeNum && null == empDate && !HRStringUtils.equals("1050_S", emptypeNum))  {
            view.showErrorNotification(ResManager.loadKDString("请填写“任职受雇日期”。", "EmploymentEdit_0", "sit-itc-formplugin", new Object[0]));
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }
        // Both checks can fire in one save. For example, 1010_S with no empdate, personstatus "0"
        // and no quit date shows two messages.
        if ((HRStringUtils.equals("1010_S", emptypeNum) || HRStringUtils.equals("1020_S", emptypeNum) || HRStringUtils.equals("1030_S", emptypeNum)) && (HRStringUtils.equals("0", personStatus)) && null == quitDate) {
            view.showErrorNotification(ResManager.loadKDString("请填写“离职日期”。", "EmploymentEdit_1", "sit-itc-formplugin", new Object[0]));
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }
    }

    private void ctrlFieldEnable() {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        String emptypeNum = dataEntity.getString("emptype.number");
        Date empDate = dataEntity.getDate("empdate");
        Date startEmpDate = null;
        try {
            // The cutoff is parsed on each call. A parse failure is logged and leaves startEmpDate
            // null.
            startEmpDate = HRDateTimeUtils.parseDate("2020-06-30");
        } catch (ParseException parseException) {
            logger.error(parseException);
        }
        // A missing type or date clears empsituation but leaves its enable state unchanged.
        if(HRStringUtils.isEmpty(emptypeNum) || null == empDate){
            dataModel.setValue("empsituation", null);
        }else if((HRStringUtils.equals("1010_S", emptypeNum) || HRStringUtils.equals("1020_S", emptypeNum) || HRStringUtils.equals("1030_S", emptypeNum)) && empDate.after(startEmpDate)){
            view.setEnable(Boolean.TRUE, new String[]{"empsituation"});
        }else{
            view.setEnable(Boolean.FALSE, new String[]{"empsituation"});
            // The value is cleared along with disabling, so a locked field keeps no stale
            // situation.
            dataModel.setValue("empsituation", null);
        }
    }
}
