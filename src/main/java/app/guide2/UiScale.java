/*
 * Gives one UI scale factor: 0.35 normally, or 1.5 × 0.35 = 0.525 when the build flags report a
 * tablet.
 */
package app.guide2;

import build.BuildFlags;

public final class UiScale {
    public static final UiScale INSTANCE = new UiScale();

    private UiScale() {
    }

    public final float getScale() {
        return (BuildFlags.INSTANCE.isTablet() ? 1.5f : 1.0f) * 0.35f;
    }
}
