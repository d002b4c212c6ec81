/* Stand-in for the host platform's ProgressBar: once started, each poll of the client sends a ProgressEvent to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll of the client: each listener gets a ProgressEvent, and the bar shows the progress it sets. */
    public void poll() {
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        new ArrayList<>(listeners).forEach(listener -> listener.onProgress(event));
        percent = event.getProgress();
    }
}
