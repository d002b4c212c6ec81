/*
 * Drives a modal export progress form. On creation it shows the entity name, builds an export task
 * from the form's custom parameters and submits it to a thread pool. The progress bar's listener
 * then polls this page's cache on each tick. Each tick reads progress, a finish flag, a download
 * URL, error text and a serialized detail map, then updates the bar and labels. It queues the
 * download when progress reaches 100 and closes the form once the finish flag is set. The bar is
 * started only after a task is found, so a missing task leaves it idle.
 */
package kd.sit.itc.formplugin.web.tax.export;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.threads.ThreadPools;
import kd.sit.itc.business.tax.export.PersonDeclareExportTask;
import kd.sit.sitbp.common.cache.SITPageCache;

import org.apache.commons.lang.StringUtils;

public class ExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    protected static final Log logger = LogFactory.getLog(ExportProgressPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes onProgress fire for the progressbarap control once the bar has
        // been started.
        super.registerListener(e);
        ((ProgressBar) this.getView().getControl("progressbarap")).addProgressListener(this);
    }

    /**
     * 加载自定义参数数据，并启动进度条
     *
     * @param e 初始化数据事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Label title = (Label) this.getControl("listname");
        String text = String.format(
            ResManager.loadKDString("正在引出%s，完成后将自动下载",
                "ExportProgressPlugin_0", "sit-itc-formplugin",
                new Object[0]), this.getEntityName());
        title.setText(text);

        // A null task means pageId or taskName is empty or the task name is unknown; the user gets
        // a message and the bar is never started.
        Runnable task = this.getTask();
        if (task == null) {
            this.getView().showMessage(ResManager.loadKDString("找不到引出任务，请联系管理员。",
                "ExportProgressPlugin_1",
                "sit-itc-formplugin",
                new Object[0]));
            return;
        }
        this.startBar();
        try {
            // 执行任务
            ThreadPools.executeOnce(task.getClass().getName(), task);
            logger.info("1-提交引出任务");

        } catch (Throwable ex) {
            // If submission throws, the bar is stopped and the form closed so the modal does not
            // keep polling with no running task.
            logger.error(ex);
            this.stopBar();
            this.getView().close();
            this.getView().showMessage(ex.getMessage());
        }
    }


    //region 进度条

    /**
     * 根据自定义参数创建引出任务
     *
     * @return 任务实现
     */
    private Runnable getTask() {
        // Captured here on the request thread and handed to the task, which runs on a pool thread.
        RequestContext requestContext = RequestContext.get();
        FormShowParameter showPara = getView().getFormShowParameter();
        String taskName = (String) showPara.getCustomParam("taskName");
        // 获取pageId
        String pageId = (String) showPara.getCustomParam("pageId");
        if (StringUtils.isEmpty(pageId) || StringUtils.isEmpty(taskName)) {
            return null;
        }
        PersonDeclareExportTask task = null;
        // Only "personDeclareExportTask" maps to a task; any other name yields null, which the
        // caller treats as a missing task.
        switch (taskName) {
            case "personDeclareExportTask":
                task = new PersonDeclareExportTask(requestContext, pageId);
                break;
            default:
                break;
        }

        return task;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        PageCache cache = new PageCache(this.getView().getPageId());
        String url = cache.get("url");

        // 获取进度
        String cacheProgressStr = cache.get("progress");
        // A missing progress entry counts as 0; a stored "57.8" parses to 57.8, and intValue below
        // truncates it to 57.
        Double cacheProgress = cacheProgressStr == null ? 0 : Double.parseDouble(cacheProgressStr);

        int progress = (cacheProgress == null) ? 0 : cacheProgress.intValue();
        // 获取是否已结束标记
        boolean isFinish = this.getFinishFlag();
        // When finished, the bar is stopped and the form closed before any stored error text is
        // shown.
        if (isFinish) {
            this.stopBar();
            this.getView().close();
            String errorInfo = cache.get("errorInfo");
            if (!StringUtils.isEmpty(errorInfo)) {
                this.getView().showMessage(errorInfo);
            }
        } else if (progress >= 100) {
            // 进度大于100，但结束标识未设置，需要降低进度避免进度条超出范围
            progress = 99;
            // For example, a cached "100.0" gives 100 but is shown as 99. Writing isFinish = 1,
            // the value getFinishFlag checks for, lets a later tick take the finished branch and
            // close the form.
            cache.put("isFinish", "1");
            if (StringUtils.isNotBlank(url)) {
                // The download action is queued on the client only when the cache holds a
                // non-blank url.
                IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }
        }
        progressEvent.setProgress(progress);

        // Details are refreshed on every tick, including the tick that closes the form.
        this.showExportDetails();
    }

    /**
     * 显示进度详情
     */
    private void showExportDetails() {

        Map<String, Object> data = this.getDataMap();

        if (data == null) {
            return;
        }

        // A missing or empty total or complete count is shown as the localized "unknown" text.
        String totalCount = data.get("total") == null ? null : String.valueOf(data.get("total"));
        if (StringUtils.isEmpty(totalCount)) {
            totalCount = ResManager.loadKDString("未知", "ExportProgressPlugin_2", "sit-itc-formplugin",
                new Object[0]);
        }

        String completeCount = data.get("complete") == null ? null : String.valueOf(data.get("complete"));
        if (StringUtils.isEmpty(completeCount)) {
            completeCount = ResManager.loadKDString("未知", "ExportProgressPlugin_2", "sit-itc-formplugin",
                new Object[0]);
        }

        Label totalLabel = (Label) this.getControl("total");
        totalLabel.setText(totalCount);

        Label completeLabel = (Label) this.getControl("complete");
        completeLabel.setText(completeCount);

        // 更新引出详情显示方式
        if (data.containsKey("total")) {
            // Once a total exists, the initial tip is hidden and the progressdatas metadata is
            // updated with gr = 1.
            this.getView().setVisible(Boolean.FALSE, new String[]{"inittips"});
            Map<String, Object> notHidden = new HashMap<>();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata("progressdatas", notHidden);
        }
    }

    /**
     * 获取进度详细数据Map
     *
     * @return data
     */
    private Map<String, Object> getDataMap() {
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String dataStr = pageCache.get("data");
        // The data entry must be a Base64-serialized Map; a missing or empty entry yields null,
        // and then showExportDetails changes nothing.
        return StringUtils.isEmpty(dataStr) ? null :
            (Map<String, Object>) SerializationUtils.deSerializeFromBase64(dataStr);
    }

    /**
     * 获取引出是否已完成标记
     *
     * @return isFinish
     */
    private boolean getFinishFlag() {
        SITPageCache cache = new SITPageCache(this.getView());
        // Only the exact string "1" counts as finished; null or any other value means the export
        // is still running.
        return StringUtils.equals(cache.get("isFinish", String.class), "1");
    }


    private String getEntityName() {
        return (String) this.getView().getFormShowParameter().getCustomParam("entityName");
    }

    // 开始进度条接口
    private void startBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.start();
    }

    // 停止进度条接口
    private void stopBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.stop();
    }

    //endregion
}
