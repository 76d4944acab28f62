package rs.lib.mp.pixi;

import android.app.WallpaperColors;

/**
 * Mutable holder for wallpaper colors; the value may be null.
 */
public final class WallpaperColorsHolder {
    private WallpaperColors colors;

    public final WallpaperColors getColors() {
        return colors;
    }

    public final void setColors(WallpaperColors colors) {
        this.colors = colors;
    }
}
