/*
 * Adds bank card checks to the tax file edit form on save and saveafteraudit, after the base date
 * check. A card with any field filled but no bsed is rejected, and so is a card with every field
 * empty. The two conditions exclude each other, so at most one of these messages shows per save.
 * Each rejection notifies and cancels the operation.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;

public class BankCardEdit extends AbstractTaxFileBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class may already have cancelled args. These checks still run and can add their
        // own message.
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
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        String name = dataEntity.getString("name");
        // With no bank chosen, the id reads as 0, which the checks treat as empty.
        long bankId = dataEntity.getLong("bebank.id");
        String provinceId = dataEntity.getString("province");
        // A blank or single-space province is reset to 0 and counts as empty in the checks below.
        if(HRStringUtils.isEmpty(provinceId) || HRStringUtils.equals(" ", provinceId)){
            this.getModel().setValue("province",0);
            provinceId = null;
        }
        String bankcardNumber =dataEntity.getString("number");
        String bankcardstatus =dataEntity.getString("bankcardstatus");
        Date bredDate = dataEntity.getDate("bsed");
        Date brledDate = dataEntity.getDate("bsled");
        // For example, filling only the card number and leaving bsed empty gives the "fill in the
        // effective date" message.
        if((null != name || 0 != bankId || !HRStringUtils.isEmpty(provinceId) || !HRStringUtils.isEmpty(bankcardNumber) || null != bankcardstatus || null != brledDate) && null == bredDate){
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“生效日期”。", "BankCardEdit_0", "sit-itc-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView());
            args.setCancel(true);
        }

        // This passes only when every field, bsed included, is empty, so a blank card cannot be
        // saved.
        if(null == name && 0 == bankId && HRStringUtils.isEmpty(provinceId) && HRStringUtils.isEmpty(bankcardNumber) && null == bankcardstatus && null == brledDate && null == bredDate){
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“银行卡信息”。", "BankCardEdit_1", "sit-itc-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView());
            args.setCancel(true);
        }
    }
}
