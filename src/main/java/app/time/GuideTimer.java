package app.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.MotionSignal;
import rs.lib.mp.event.ObjectEventListener;

/**
 * Ticks on the main thread every {@code delay} ms while it runs. With a repeat count above 0 it
 * stops by itself after that many ticks and dispatches {@link #finishEvent}; with 0 it ticks until
 * stopped.
 */
public class GuideTimer {
    private static int nextUin = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = this::tick;

    /**
     * Dispatched on every tick. {@link #tickSignal}, {@link #event}, {@link #onEvent} and
     * {@link #signal} are the same signal.
     */
    public final MotionSignal<GuideTimer> onTick = new MotionSignal<>();
    public final MotionSignal<GuideTimer> tickSignal = onTick;
    public final MotionSignal<GuideTimer> event = onTick;
    public final MotionSignal<GuideTimer> onEvent = onTick;
    public final MotionSignal<GuideTimer> signal = onTick;

    /**
     * Dispatched after the last of {@link #getRepeatCount()} ticks
     */
    public final MotionSignal<GuideTimer> finishEvent = new MotionSignal<>();

    /**
     * A number that tells timers apart in logs
     */
    public final int uin = nextUin++;

    private long delay;
    private int repeatCount;
    private int tickCount;
    private boolean running;
    private long lastTickTime;
    private long deltaMs;
    private String phase;

    public GuideTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public GuideTimer(long delay) {
        this(delay, 0);
    }

    /**
     * This timer, for callers that reach the ticking through it
     */
    public GuideTimer getTicker() {
        return this;
    }

    public void addListener(ObjectEventListener<? super GuideTimer> listener) {
        onTick.add(listener);
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Takes effect from the next tick that is scheduled
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setInterval(long interval) {
        setDelay(interval);
    }

    public void setDuration(long duration) {
        setDelay(duration);
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Milliseconds between the last tick and the one before it (or the start)
     */
    public long getDeltaMs() {
        return deltaMs;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    /**
     * The time the ticks counted so far make up, ms
     */
    public long getCurrentTime() {
        return tickCount * delay;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) return;
        running = true;
        lastTickTime = System.currentTimeMillis();
        handler.postDelayed(tickRunnable, delay);
    }

    public void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Stops and forgets the ticks counted so far
     */
    public void reset() {
        stop();
        tickCount = 0;
    }

    public void setRunning(boolean value) {
        if (value) start();
        else stop();
    }

    public void setEnabled(boolean value) {
        setRunning(value);
    }

    public void setActive(boolean value) {
        setRunning(value);
    }

    public void setTicking(boolean value) {
        setRunning(value);
    }

    /**
     * Stops the timer and drops its listeners
     */
    public void dispose() {
        stop();
        onTick.removeAll();
        finishEvent.removeAll();
    }

    private void tick() {
        if (!running) return;
        long now = System.currentTimeMillis();
        deltaMs = now - lastTickTime;
        lastTickTime = now;
        tickCount++;
        boolean last = repeatCount > 0 && tickCount >= repeatCount;
        if (!last) {
            handler.postDelayed(tickRunnable, delay);
        } else {
            running = false;
        }
        onTick.dispatch(this);
        if (last) {
            finishEvent.dispatch(this);
        }
    }
}
