/*
 * Dialog that returns a chosen declare month to its parent. OK requires declaremonth, converts it
 * through getMonthLastDay and returns it with option "ok". Cancel returns option "cancel". Both
 * buttons then close the dialog.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MarkDeclareStatusPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        // The capacity of 2 fits the at most two entries put below.
        Map<String,Object> returnData = new HashMap<>(2);

        switch (key) {
            case BTN_OK:
                DynamicObject data = this.getModel().getDataEntity();
                Date declareMonth = data.getDate("declaremonth");
                if (declareMonth == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择申报月份。", "MarkDeclareStatusPlugin_0", "sit-itc-formplugin", new Object[0]));
                    // Returning here skips returnDataToParent and close, so the dialog stays open
                    // for a choice.
                    return;
                }
                // 记录当前申报月份的最后一天
                declareMonth = this.getMonthLastDay(declareMonth);
                returnData.put("para_declaremonth",declareMonth);
                returnData.put("option", "ok");
                break;
            case BTN_CANCEL:
                returnData.put("option","cancel");
                break;
        }

        // The parent reads "option" to tell OK from Cancel, and reads "para_declaremonth" only on
        // OK.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * The result is the month's last day when the input falls on the 1st. For example, the 1st of
     * a 30-day month moves forward a month to the 1st of the next, then back a day to the 30th.
     * The time of day is kept.
     */
    private Date getMonthLastDay(Date declareMonth) {
        // 记录当前申报月份的最后一天
        Calendar cal = Calendar.getInstance();
        cal.setTime(declareMonth);
        //月份加1
        cal.add(Calendar.MONTH, 1);
        //再退一天
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

}
