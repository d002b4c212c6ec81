/* Stand-in for the host platform's LabelAp: a label's metadata, turned into the control metadata the client shows. */
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class LabelAp {

    private String key;
    private int fontSize;
    private String foreColor;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("fs", fontSize);
        control.put("fc", foreColor);
        control.put("text", name == null ? null : name.toString());
        return control;
    }
}
