/*
 * Copies the given display cutout mode into the window layout parameters unchanged.
 */
package app.main;

import android.view.WindowManager;

public abstract class WindowUtils {
    public static void setDisplayCutoutMode(WindowManager.LayoutParams params, int displayCutoutMode) {
        params.layoutInDisplayCutoutMode = displayCutoutMode;
    }
}
