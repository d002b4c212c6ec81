/*
 * Checks the special-info fields when the form is saved with save or saveafteraudit. Three
 * independent checks can each show an error, send the view's actions to the front end and cancel
 * the operation. The effective date is required once any other field is filled. A disability other
 * than "0" requires a certificate number. Saving with every field empty is refused.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 特殊信息编辑页面插件
 */
public class SpecialInfoEdit extends AbstractTaxFileBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "saveafteraudit":
                // Both save operations share the same checks.
                validateFields(args);
                break;
            default:
                break;
        }
    }

    /**
     * 表单校验
     */
    private void validateFields(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 残疾类型
        String disability = dataEntity.getString("disability");
        // 烈属
        String martyrsFamily = dataEntity.getString("martyrsfamily");
        // 孤老
        String oldAndLoney = dataEntity.getString("oldandloney");
        // 残疾证号
        String disabilityNum = dataEntity.getString("disabilitynum");
        // 烈属证号
        String martyrsfamilynum = dataEntity.getString("martyrsfamilynum");
        // 生效日期
        Date beginDate = dataEntity.getDate("bsed");
        Date endDate = dataEntity.getDate("bsled");
        // Any one of the five text fields or the end date makes the effective date required. For
        // example, if disability is filled and bsed is empty, this error shows.
        if((!HRStringUtils.isEmpty(disability) || !HRStringUtils.isEmpty(martyrsFamily)
                || !HRStringUtils.isEmpty(oldAndLoney) || !HRStringUtils.isEmpty(disabilityNum)
                || !HRStringUtils.isEmpty(martyrsfamilynum) || null != endDate) && null == beginDate){
            // 请填写“生效日期”。
            view.showErrorNotification(ResManager.loadKDString("请填写“生效日期”。", "SpecialInfoEdit_0", "sit-itc-formplugin",new Object[0]));
            // Pushes the notification to the front end at once, because the operation is cancelled
            // and returns nothing else.
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }
        // Empty and "0" disability values need no certificate number; any other value without one
        // is refused.
        if(!HRStringUtils.isEmpty(disability) && !HRStringUtils.equals("0", disability) && HRStringUtils.isEmpty(disabilityNum)){
            // 请填写“残疾证号”。
            view.showErrorNotification(ResManager.loadKDString("请填写“残疾证号”。", "SpecialInfoEdit_1", "sit-itc-formplugin",new Object[0]));
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }
        // Fires only when all seven fields are empty. In that case the first check cannot fire,
        // since it needs at least one value.
        if(HRStringUtils.isEmpty(disability)
                && HRStringUtils.isEmpty(martyrsFamily)
                && HRStringUtils.isEmpty(oldAndLoney)
                && HRStringUtils.isEmpty(disabilityNum)
                && HRStringUtils.isEmpty(martyrsfamilynum)
                && null == beginDate
                && null == endDate){
            // 请填写“特殊信息”。
            view.showErrorNotification(ResManager.loadKDString("请填写“特殊信息”。", "SpecialInfoEdit_2", "sit-itc-formplugin",new Object[0]));
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }

    }

}
