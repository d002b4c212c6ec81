/* Stand-in for the host platform's BasedataEdit: a basedata field whose F7 picker plugins may narrow or replace. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private boolean f7Click;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public boolean isF7Click() {
        return f7Click;
    }

    /** The user pressed this field's F7 button: the listeners hear of it while isF7Click is true. */
    public void fireF7Click(BeforeF7SelectEvent event) {
        f7Click = true;
        try {
            listeners.forEach(listener -> listener.beforeF7Select(event));
        } finally {
            f7Click = false;
        }
    }
}
