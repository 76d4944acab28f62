package rs.lib.mp.pixi;

import rs.lib.mp.task.Task3;

/**
 * Task3 base holding texture-load settings and status: quality starts at 2, index at -1, and
 * count, priority, loaded and ready start at zero or false. This class only stores these values
 * and acts on none of them itself.
 */
public abstract class TextureTask extends Task3 {
    private int quality = 2;
    public MpTexture texture;
    private int index = -1;
    private boolean loaded;
    private boolean ready;
    private int count;

    protected TextureTask() {
    }

    public final int getQuality() {
        return this.quality;
    }

    public final int getIndex() {
        return this.index;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final int getCount() {
        return this.count;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Reads the public texture field and throws IllegalStateException while it is still null, so
     * callers must assign it first.
     */
    public final MpTexture requireTexture() {
        if (this.texture == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            return texture;
        }
    }

    public final void setQuality(int quality) {
        this.quality = quality;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    /**
     * Order among the texture loads, higher first.
     */
    private int priority;

    public final int getPriority() {
        return this.priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Abstract factory whose create returns a TextureTask; the concrete kind is left to the
     * subclass.
     */
    public abstract static class TextureTaskFactory {
        public abstract TextureTask create();
    }
}
