/*
 * Display container that stores a width and height and calls the subclass's invalidate whenever a
 * setter actually changes either value.
 */
package rs.lib.mp.pixi;

public abstract class SizedDisplayObject extends DisplayContainer implements Sprite {
    private float width;
    private float height;

    /**
     * Can call invalidate up to three times: once for each changed dimension, then once more
     * unconditionally. For example, going from 0 by 0 to 10 by 20 gives three calls, and an
     * unchanged size still gives one.
     */
    @Override
    public void setSize(float width, float height) {
        this.setWidth(width);
        this.setHeight(height);
        this.invalidate();
    }

    protected abstract void invalidate();

    @Override
    public float getHeight() {
        return this.height;
    }

    @Override
    public float getWidth() {
        return this.width;
    }

    @Override
    public void setHeight(float value) {
        if (this.height == value) {
            return;
        }
        this.height = value;
        this.invalidate();
    }

    @Override
    public void setWidth(float value) {
        if (this.width == value) {
            return;
        }
        this.width = value;
        this.invalidate();
    }
}
