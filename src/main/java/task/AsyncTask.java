/*
 * Abstract task whose running flag, result and ready flag are set from outside through setters,
 * with execute left to subclasses.
 */
package task;

import rs.lib.mp.event.Signal;

public abstract class AsyncTask {
    /**
     * Public signal for change listeners, which the setters below do not dispatch.
     */
    public Signal onChanged = new Signal();
    private boolean running;
    private Object result;
    private boolean ready;

    public AsyncTask() {
    }

    public abstract void execute();

    public final Object getResult() {
        return this.result;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void setReady(boolean value) {
        this.ready = value;
    }

    public final void setResult(Object value) {
        this.result = value;
    }

    public final void setRunning(boolean value) {
        this.running = value;
    }
}
