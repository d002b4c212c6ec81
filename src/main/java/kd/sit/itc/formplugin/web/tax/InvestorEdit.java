/*
 * Adds investor checks to the tax file edit form on save and saveafteraudit, after the base date
 * check. Filled investor fields require bsed. A positive investment total requires a nonzero
 * ratio. A record with every field empty is rejected. Each failure shows a message and cancels the
 * save, and more than one can fire together.
 */
package kd.sit.itc.formplugin.web.tax;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;

public class InvestorEdit extends AbstractTaxFileBasePlugin {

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
        }
    }

    private void validateFields(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        BigDecimal investTotal = dataEntity.getBigDecimal("investtotal");
        BigDecimal investRatio = dataEntity.getBigDecimal("investratio");
        String duty = dataEntity.getString("duty.number");
        Date bredDate = dataEntity.getDate("bsed");
        Date brledDate = dataEntity.getDate("bsled");
        String description = dataEntity.getString("description");

        // compareTo ignores scale, so a stored 0.00 counts as equal to this zero.
        BigDecimal initValue = BigDecimal.ZERO;
        // Only positive amounts count as filled here. description does not demand bsed.
        if ((null != duty || null != brledDate || investTotal.compareTo(initValue) > 0 || investRatio.compareTo(initValue) > 0) && null == bredDate) {
            view.showErrorNotification(ResManager.loadKDString("请填写“生效日期”。", "InvestorEdit_0", "sit-itc-formplugin", new Object[0]));
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }

        // For example, a total of 100, a ratio of 0 and no bsed triggers both this message and the
        // one above.
        if ( investTotal.compareTo(initValue) > 0 && investRatio.compareTo(initValue) == 0) {
            view.showErrorNotification(ResManager.loadKDString("请填写“个人投资比例（%）”。", "InvestorEdit_1", "sit-itc-formplugin", new Object[0]));
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }

        // A record with only a description filled passes every check.
        if(null == duty && null == brledDate && null == bredDate && investTotal.compareTo(initValue) == 0 && investRatio.compareTo(initValue) == 0 && HRStringUtils.isEmpty(description)){
            view.showErrorNotification(ResManager.loadKDString("请填写“股东投资者信息”。", "InvestorEdit_2", "sit-itc-formplugin", new Object[0]));
            view.sendFormAction(this.getView());
            args.setCancel(true);
        }
    }
}
