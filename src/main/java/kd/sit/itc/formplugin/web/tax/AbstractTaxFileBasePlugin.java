/*
 * Shared edit-form behaviour for tax file sub-records. After data binding it shows or hides
 * toolbar buttons from the record's status. Before save it checks that bsed is earlier than bsled
 * and passes bsled to the service helper to set a status. The "modifyafteraudit" operation and
 * toolbar clicks switch the view between edit and view mode with a refresh. After a save or
 * refresh it releases any "modify" mutex lock held on the record. Subclasses call
 * super.beforeDoOperation first, so these checks run before theirs.
 */
package kd.sit.itc.formplugin.web.tax;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.tax.TaxFileServiceHelper;

public class AbstractTaxFileBasePlugin extends HRDataBaseEdit {

    protected static final Log logger = LogFactory.getLog(AbstractTaxFileBasePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick only receives clicks from toolbars registered here.
        this.addItemClickListeners("advtoolbar");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        opButtonControl();
    }

    /**
     * Status C or D hides the edit, save and cancel buttons and shows modify-after-audit. E hides
     * all six buttons. Any other status keeps the form's default visibility.
     */
    protected void opButtonControl(){
        String status = this.getModel().getDataEntity().getString("status");
        switch (status){
            case "C":
            case "D":
                this.getView().setVisible(Boolean.FALSE, "advbar_modify","advbar_save","advbar_saveafteraudit","advbar_cancel","advbar_cancelafteraudit");
                this.getView().setVisible(Boolean.TRUE, "advbar_modifyafteraudit");
                break;
            case "E":
                this.getView().setVisible(Boolean.FALSE, "advbar_modifyafteraudit","advbar_modify","advbar_save","advbar_saveafteraudit","advbar_cancel","advbar_cancelafteraudit");
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "saveafteraudit":
            case "save":
                validateField(args);
                // For saveafteraudit, the status is copied from the itc_taxfile page open in the
                // parent view into this record, after validateField has run.
                if(HRStringUtils.equals("saveafteraudit", operateKey)) {
                    String pageId = TaxFileServiceHelper.getPageId(this.getView().getParentView(), "itc_taxfile");
                    String status = this.getView().getView(pageId).getModel().getDataEntity().getString("status");
                    this.getView().getModel().getDataEntity().set("status", status);
                }
                break;
            case "modifyafteraudit":
                // Puts the form into edit mode and shows the after-audit save and cancel buttons.
                setButtonVisible();
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "advbar_modify":
                // The refresh passes through afterDoOperation, which releases any modify lock
                // before the form switches to edit.
                this.getView().invokeOperation("refresh");
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().setVisible(Boolean.TRUE, "advbar_save", "advbar_cancel");
                break;
            case "advbar_cancelafteraudit":
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(Boolean.TRUE, "advbar_modifyafteraudit");
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
            case "refresh":
                // Releasing the lock here keeps the record from staying locked for modify after it
                // is saved or reloaded.
                removeMutexLock();
                break;
        }
    }

    private void validateField(BeforeDoOperationEventArgs args) {
        Date bred = this.getView().getModel().getDataEntity().getDate("bsed");
        Date brled = this.getView().getModel().getDataEntity().getDate("bsled");
        // Equal dates are rejected as well, because before() is false when both values are the
        // same instant. If either date is missing, the check is skipped.
        if ((null != bred && null != brled && !bred.before(brled))) {
            this.getView().showErrorNotification(ResManager.loadKDString("生效日期必须早于失效日期。", "AbstractTaxFileBasePlugin_0", "sit-itc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // This is reached only when the date order is valid, and only if bsled is set.
        if(brled != null){
            TaxFileServiceHelper.setTaxFileStatus(brled,this.getView());
        }

    }


    private void removeMutexLock() {
        String pkId = this.getModel().getDataEntity().getString("id");
        String entityId = this.getView().getEntityId();
        // The group id is built from the entity and the "modify" operation, and the same operation
        // is named in the release call.
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        DataMutex dataMutex = DataMutex.create();
        try {
            Map<String, String> mutex = dataMutex.getLockInfo(pkId,groupId, entityId);
            // A null or empty map means no lock is held, so nothing is released.
            if (null != mutex && !mutex.isEmpty()){
                dataMutex.release(pkId, entityId, "modify");
            }
        }finally {
            // Closing in finally frees the mutex handle even if getLockInfo or release throws. An
            // IOException on close is only logged.
            try {
                dataMutex.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    public void setButtonVisible(){
        this.getView().invokeOperation("refresh");
        // The status is reset to "A" in the model. The show parameter is cached after EDIT is set
        // so the view keeps the changed status.
        this.getView().getModel().getDataEntity().set("status", "A");
        this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        this.getView().cacheFormShowParameter();
        this.getView().setVisible(Boolean.TRUE, "advbar_saveafteraudit");
        this.getView().setVisible(Boolean.TRUE, "advbar_cancelafteraudit");
    }

}
