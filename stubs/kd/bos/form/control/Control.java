/* Stand-in for the host platform's Control: a control of a page, by key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

    /** The host sets the key and page when it creates the page's controls. */
    public void init(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    protected IFormView getView() {
        return view;
    }
}
