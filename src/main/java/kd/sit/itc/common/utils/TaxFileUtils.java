/*
 * Maps card page numbers to localized card names, and asks the tax-file page's preview card to
 * reload. The refresh finds the preview page through the "pageids" map that
 * TaxFileServiceHelper.openTaxBase caches on the base page, so parentView must be that base page.
 */
package kd.sit.itc.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.hr.hbp.common.cache.HRPageCache;

/**
 * 个税档案工具类
 */
public class TaxFileUtils {

    /**
     * 根据页面编号获取卡片名称
     */
    public static String getPageNameByPageNumber(String pageNumber) {
        // Null input, the preview page number and any unknown number all give null.
        if (pageNumber == null) {
            return null;
        }
        switch (pageNumber) {
            case "itc_taxfile":
                return ResManager.loadKDString("基本信息", "TaxFileUtils_0", "sit-itc-common", new Object[0]);
            case "itc_taxperson":
                return ResManager.loadKDString("个人信息", "TaxFileUtils_1", "sit-itc-common", new Object[0]);
            case "itc_employment":
                return ResManager.loadKDString("任职受雇信息", "TaxFileUtils_2", "sit-itc-common", new Object[0]);
            case "itc_overseasperson":
                return ResManager.loadKDString("境外人员信息", "TaxFileUtils_3", "sit-itc-common", new Object[0]);
            case "itc_bankcard":
                return ResManager.loadKDString("银行卡信息", "TaxFileUtils_4", "sit-itc-common", new Object[0]);
            case "itc_investor":
                return ResManager.loadKDString("股东投资者信息", "TaxFileUtils_5", "sit-itc-common", new Object[0]);
            case "itc_specialinfo":
                return ResManager.loadKDString("特殊信息", "TaxFileUtils_6", "sit-itc-common", new Object[0]);
            default:
                return null;
        }
    }

    /**
     * 刷新档案预览页: 启动预览页的进度条, 其监听重新加载预览数据
     *
     * @param parentView 档案主页面
     * @param view       当前页面, 用于发送预览页指令
     */
    public static void refreshTaxFilePreview(IFormView parentView, IFormView view) {
        if (parentView == null) {
            return;
        }
        // Returns quietly when the base page has no cached "pageids" map or the preview page
        // cannot be found.
        Map<String, String> pageIds = new HRPageCache(parentView).get("pageids", Map.class);
        IFormView previewView = pageIds == null ? null : view.getView(pageIds.get("itc_taxfile_preview"));
        if (previewView == null) {
            return;
        }
        ProgressBar progressBar = previewView.getControl("progressbarap");
        progressBar.start();
        // The form action is sent from the current view with the preview page as target, so the
        // started bar reaches the client even though the call comes from another page.
        view.sendFormAction(previewView);
    }
}
