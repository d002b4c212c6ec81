/* Stand-in for the host platform's HyperLinkClickArgs: a click on a list row's link. */
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
