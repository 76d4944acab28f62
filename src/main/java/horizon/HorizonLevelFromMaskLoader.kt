/*
 * Finds a horizon level in a photo's mask and stores it in the landscape manifest's default view.
 * As a ScopedTask, doRun scans the mask and keeps the result in horizonPoint. doFinish then turns
 * that point into a horizon level scaled by photoData.scale and adjusted for the view's rotation.
 * The scan narrows its search window after each hit, so later columns or rows only look past the
 * best point so far. The log compares the number of pixels checked with the full pixel count.
 */
package horizon

import android.graphics.Point
import app.logging.DebugLog
import photo.PhotoData
import core.Platform
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent

class HorizonLevelFromMaskLoader(
    private val photoData: PhotoData,
) : ScopedTask(Platform.taskScope()) {

    /**
     * Written by doRun and read by doFinish. Null means there was no mask or no non-zero pixel was
     * found.
     */
    private var horizonPoint: Point? = null

    // Samples every tenth column, or every tenth row for sideways views, for the first non-zero mask pixel
    private fun detectHorizonLevel(): Point? {
        if (photoData.mask == null) return null
        DebugLog.logDebug(TAG, "detectHorizonLevel:")
        val bitmap = checkNotNull(photoData.mask)
        val w = bitmap.width
        var h = bitmap.height
        val size = w * h
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val point = Point()
        var dx = w / 10
        var dy = 0
        // Rotations of 90 or 270 scan every tenth row, with dy = h / 10. Rotations of 0 and 180
        // keep every tenth column, so a 1000-wide mask checks columns 0, 100 and so on up to 900.
        if (rotation / 90 % 2 != 0) {
            dx = 1;
            dy = h / 10
        }
        var found = false;
        var count = 0;
        // Scans each row leftward from the right edge. Setting minX to a hit keeps later rows from
        // looking at or left of it, so the rightmost hit wins.
        if (rotation == 90) {
            var minX = 0
            for (y in 0 until h step dy) {
                for (x in w - 1 downTo minX + 1 step 1) {
                    count++
                    if (pixels[y * w + x] != 0) {
                        point.x = x
                        point.y = y
                        minX = x
                        found = true
                        break
                    }
                    if (point.x != 0 && point.x == x) {
                        break
                    }
                }
            }
        } else if (rotation == 180) {
            // Scans each column from the top down; lowering maxY to a hit keeps the topmost hit.
            var maxY = h
            for (x in 0 until w step dx) {
                for (y in 0 until maxY step 1) {
                    count++;
                    if (pixels[y * w + x] != 0) {
                        point.x = x
                        point.y = y
                        maxY = y
                        found = true
                        break
                    }
                    if (point.y != 0 && point.y == y) {
                        break
                    }
                }
            }
        } else if (rotation == 270) {
            // Scans each row from the left; lowering maxX to a hit keeps the leftmost hit.
            var maxX = w
            for (y in 0 until h step dy) {
                for (x in 0 until maxX step 1) {
                    count++
                    if (pixels[y * w + x] != 0) {
                        point.x = x
                        point.y = y
                        maxX = x
                        found = true
                        break
                    }
                    if (point.x != 0 && point.x == x) {
                        break
                    }
                }
            }
        } else {
            // Scans each column upward, starting five pixels above the bottom; raising minY to a
            // hit keeps the lowest hit.
            var minY = 0
            for (x in 0 until w step dx) {
                for (y in h - 5 downTo minY + 1 step 1) {
                    count++;
                    if (pixels[y * w + x] != 0) {
                        point.x = x
                        point.y = y
                        minY = y
                        found = true
                        break
                    }
                    if (point.y != 0 && point.y == y) {
                        break
                    }
                }
            }
        }
        DebugLog.logDebug(TAG, "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", found, count, size)
        if (!found) return null
        return point
    }

    /**
     * Read from the manifest on every access. It throws IllegalStateException when landscapeInfo
     * is null.
     */
    private val rotation: Int
        get() {
            return checkNotNull(photoData.landscapeInfo).manifest.defaultView.rotation
        }

    override fun doFinish(e: TaskEvent) {
        val point = horizonPoint
        if (point == null) {
            // Without a detected point, fall back to the middle of the photo
            val view = checkNotNull(photoData.landscapeInfo).manifest.defaultView
            // An existing horizon level is kept. This path edits the default view in place and
            // returns before apply.
            if (!view.isHorizonLevelSet) {
                val bitmap = checkNotNull(photoData.photo)
                view.horizonLevel = (bitmap.height / 2) * photoData.scale
            }
            return
        }
        val info = checkNotNull(photoData.landscapeInfo)
        // Edits a copy and assigns it back before apply.
        val manifest = info.manifest.copy()
        val defaultView = manifest.defaultView
        // The y value serves unrotated views; the branches below replace it with a value measured
        // along the rotated axis.
        defaultView.horizonLevel = point.y * photoData.scale
        val bitmap = checkNotNull(photoData.mask)
        val w = bitmap.width
        val h = bitmap.height
        if (rotation == 90) {
            defaultView.horizonLevel = (point.x + 1).coerceAtMost(w - 1) * photoData.scale
        } else if (rotation == 180) {
            // Measures from the bottom edge: with h = 800 and y = 300 this gives 800 - 299 = 501
            // before scaling. Rotation 270 does the same with the width.
            defaultView.horizonLevel = (h - 0.coerceAtLeast(point.y - 1)) * photoData.scale
        } else if (rotation == 270) {
            defaultView.horizonLevel = (w - 0.coerceAtLeast(point.x - 1)) * photoData.scale
        }
        info.manifest = manifest
        info.apply()
    }

    public override fun doRun() {
        horizonPoint = detectHorizonLevel()
        DebugLog.logDebug(TAG, "loadInBackground: detected=%b", horizonPoint != null)
    }

    companion object {
        private const val TAG = "HorizonLevelFromMaskLoader"
    }
}
