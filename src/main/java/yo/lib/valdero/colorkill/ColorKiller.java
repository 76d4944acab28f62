/*
 * Removes a picked color from a bitmap through native HSV code. Set the source and result bitmaps
 * first. Construction pushes the three threshold values to the native side, setTolerance pushes
 * min/max HSV ranges, and killColorAt runs the native pass at a touched pixel. When an overlay
 * bitmap is held, its opaque areas are then cut out of the result.
 */
package yo.lib.valdero.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import hsv.RangeUtils;
import hsv.ToleranceRange;

public class ColorKiller {
    public static final int[] defaultThresholds;
    private static final String className;
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private Bitmap overlayBitmap;

    private float hueThreshold = 70;
    private float saturationThreshold = 0.15f;
    private float valueThreshold = 70;

    private int tolerance = 50;

    /**
     * The range starts from the field default of 50 and is reused by each setTolerance call.
     */
    private ToleranceRange toleranceRange = new ToleranceRange(tolerance);

    private final int targetColor;

    static {
        // The "hsv" native library must load before any native method here is called. This static
        // block runs once, when the class first loads.
        System.loadLibrary("hsv");
        defaultThresholds = new int[]{40, 10, 10};
        className = ColorKiller.class.getCanonicalName();
    }

    public ColorKiller(int targetColor) {
        this.targetColor = targetColor;
        // Sends the field defaults (70, 0.15, 70) to the native side so processing has thresholds
        // even before setTolerance is called.
        applyThresholds();
    }

    private void applyThresholds() {
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }

    /**
     * Returns false without processing when no source bitmap is set or the point lies outside it.
     * Returns true after a pass.
     */
    public boolean killColorAt(float x, float y) {
        if (sourceBitmap == null) {
            return false;
        }

        int sourceHeight = sourceBitmap.getHeight();
        int sourceWidth = sourceBitmap.getWidth();

        // Casting truncates toward zero, so x = 12.7 becomes column 12. A value such as -0.5
        // becomes 0 and passes the bounds check.
        int yInt = (int) y;
        int xInt = (int) x;

        if (yInt < 0 || yInt >= sourceHeight || xInt < 0 || xInt >= sourceWidth) {
            return false;
        }

        // The result bitmap must already be set. The native pass gets null for the overlay, which
        // is applied in Java below.
        processHsv(sourceBitmap, resultBitmap, null, yInt, xInt, targetColor);

        if (overlayBitmap != null) {
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            // DST_OUT scales each result pixel's alpha by (1 - overlay alpha), so a fully opaque
            // overlay pixel clears the pixel under it. A Canvas needs a mutable result bitmap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(overlayBitmap, 0, 0, paint);
        }

        return true;
    }

    public float getHueThreshold() {
        return hueThreshold;
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    public float getValueThreshold() {
        return valueThreshold;
    }

    public void recycleOverlay() {
        if (overlayBitmap != null) {
            // Setting the field to null after recycle stops killColorAt from drawing a recycled
            // bitmap.
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    private native void processHsv(Bitmap sourceBitmap, Bitmap resultBitmap, Bitmap overlayBitmap, int y, int x, int targetColor);

    public void setResultBitmap(Bitmap resultBitmap) {
        this.resultBitmap = resultBitmap;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public void setTolerance(int tolerance) {
        ToleranceRange range = toleranceRange;
        // The range is updated in place, and RangeUtils.apply derives its mins and maxs from the
        // new tolerance before they are read.
        range.setTolerance(tolerance);
        RangeUtils.apply(range);

        // Index 0, 1 and 2 of the mins and maxs go in as hue, saturation and value, matching the
        // native parameter order.
        updateHSVThresholds(
                range.getMins()[0],
                range.getMaxs()[0],
                range.getMins()[1],
                range.getMaxs()[1],
                range.getMins()[2],
                range.getMaxs()[2]
        );
    }

    private native void updateHSVThresholds(float minHue, float maxHue, float minSat, float maxSat, float minVal, float maxVal);

    private native void updateThresholdValues(float threshold1, float threshold2, float threshold3);
}
