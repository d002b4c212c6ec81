/*
 * Shows a placeholder card whose label says that no data exists yet for a page, and lets the user
 * open that page's add form in its place. The opener passes the custom params "status",
 * "pageNumber" and "pageKey". beforeBindData uses "status" and "pageNumber" to build the label
 * text. A click on the new label checks add permission for "pageNumber". If it is granted, the
 * form with that number is opened inside the parent view's container "pageKey", and its page id is
 * recorded in the parent's page cache under "pageids". That container is then made
 * non-collapsible, and the parent's actions are pushed to the front end; otherwise an error
 * notification names the page.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.common.utils.TaxFileUtils;

/**
 * @Description 卡片占位
 */
public class NullPagePlugin extends AbstractFormPlugin {

    /**
     * 新增
     */
    private static final String KEY_NEWLABEL = "newlabel";

    /**
     * 卡片名称
     */
    private static final String KEY_CARDNAME = "cardname";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the new label gets a click listener, so click() only ever routes that key.
        this.addClickListeners(KEY_NEWLABEL);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        String pre;
        // A status of "E" picks the "无%s" text; any other status picks "暂无%s".
        if(HRStringUtils.equals(status, "E")) {
            // 无%s
            pre = ResManager.loadKDString("无%s", "NullPagePlugin_2", "sit-itc-formplugin",new Object[0]);
        } else {
            // 暂无%s
            pre = ResManager.loadKDString("暂无%s", "NullPagePlugin_1", "sit-itc-formplugin",new Object[0]);
        }
        Label label = this.getControl(KEY_CARDNAME);
        String pageNumber = (String) this.getView().getFormShowParameter().getCustomParam("pageNumber");
        String pageName = TaxFileUtils.getPageNameByPageNumber(pageNumber);
        // The page name fills the %s; for example, "暂无%s" with page name X gives "暂无X".
        label.setText(String.format(pre, pageName));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case KEY_NEWLABEL:
                embedTargetFlex();
                break;
            default:
                break;
        }
    }

    /**
     * 跳转卡片
     */
    private void embedTargetFlex() {
        String pageKey = (String) this.getView().getFormShowParameter().getCustomParam("pageKey");
        String pageNumber = (String) this.getView().getFormShowParameter().getCustomParam("pageNumber");
        // The page number is both the form id opened below and the entity whose add permission is
        // checked.
        if(hasAddPermission(pageNumber)){
            // 有权限
            embedNewPageToTargetFlex(pageKey, pageNumber);
        } else {
            // The page name is resolved the same way as in beforeBindData, so the error names the
            // same page as the card label.
            String pageName = TaxFileUtils.getPageNameByPageNumber(pageNumber);
            // 您没有业务对象[%s]的[新增]操作的功能权限。
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有业务对象[%s]的[新增]操作的功能权限。", "NullPagePlugin_0", "sit-itc-formplugin",new Object[0]),pageName));
        }
    }

    /**
     * 目标锚点打开新增表单
     */
    private void embedNewPageToTargetFlex(String pageKey, String pageNumber) {
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // InContainer with this target key shows the form inside the parent's control keyed by
        // pageKey rather than as a new window.
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(pageKey);
        baseShowParameter.setFormId(pageNumber);
        // The new form gets this view's custom params, so it sees the same pageKey, pageNumber and
        // status.
        baseShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        parentView.showForm(baseShowParameter);
        // Runs after showForm and reads the page id from the same parameter object that was shown.
        pageViewReg(baseShowParameter, pageNumber);
        // The container is made non-collapsible only after the form is placed in it.
        setParentAdvNotCollapsible(parentView, pageKey);
        // 将父页面的指令发送到前端
        this.getView().sendFormAction(parentView);
    }

    /**
     * 将父页面可折叠属性设置为不可折叠
     */
    private static void setParentAdvNotCollapsible(IFormView formView, String flexKey) {
        // 设置控件属性
        Map<String, Object> map = new HashMap<>(1);
        // The one-entry map holds the single control property that is changed.
        map.put("collapsible", false);
        formView.updateControlMetadata(flexKey, map);
    }

    /**
     * pageview 注册回写
     */
    private void pageViewReg(BaseShowParameter showParameter, String pageNumber) {
        // The cache belongs to the parent view, so the page id recorded here is stored with the
        // parent rather than with this placeholder.
        HRPageCache pageCache = new HRPageCache(this.getView().getParentView());
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        // Read-modify-write keyed by page number, so opening the same page number again overwrites
        // its earlier page id.
        pageIds.put(pageNumber, showParameter.getPageId());
        pageCache.put("pageids", pageIds);
    }

    /**
     * 用户是否拥有业务对象的新增权限
     */
    private boolean hasAddPermission(String entityName) {
        // Passes two fixed ids together with the entity name; the result decides between opening
        // the form and showing the no-permission error.
        return HRPermissionServiceHelper.hasPerm("17/+CT1QBPNP", entityName, "47156aff000000ac");
    }

}
