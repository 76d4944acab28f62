/*
 * Helpers for Android bitmaps: readPixels copies a region of the current GL framebuffer into an
 * ARGB_8888 Bitmap, flipping rows because GL returns them bottom-up, and rotateBitmap2 rotates a
 * bitmap and recycles its input.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import app.services.CrashlyticsFacade
import core.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import build.BuildFlags

object BitmapUtils {
    @JvmStatic
    fun readPixels(x: Int, y: Int, width: Int, height: Int): Bitmap {
        // Four bytes per RGBA pixel, e.g. 100x50 needs 20000 bytes.
        val buffer = ByteBuffer.allocateDirect(width * height * 4)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        flipBuffer(buffer, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // After flipBuffer rewinds the buffer, the copy starts from its first byte.
        bitmap.copyPixelsFromBuffer(buffer)
        buffer.clear()
        return bitmap
    }

    /**
     * Swaps row y with row height-1-y in place through the buffer position; the middle row of an
     * odd height stays put.
     */
    private fun flipBuffer(buffer: ByteBuffer, width: Int, height: Int) {
        val rowSize = width * 4
        val tempRow = ByteArray(rowSize)
        val bottomRow = ByteArray(rowSize)
        // A direct buffer has no accessible array on the JVM, so the rows are moved through the
        // buffer itself.
        for (y in 0 until height / 2) {
            buffer.get(tempRow)
            // After get the position is (y+1)*rowSize, so this is (height-1-y)*rowSize; with
            // height 4, y=0 swaps rows 0 and 3 and y=1 swaps rows 1 and 2.
            val bottom = buffer.limit() - buffer.position()
            val top = buffer.position() - rowSize
            buffer.position(bottom)
            buffer.get(bottomRow)
            buffer.position(bottom)
            buffer.put(tempRow)
            buffer.position(top)
            // This put leaves the position at (y+1)*rowSize, where the next iteration's get
            // expects it.
            buffer.put(bottomRow)
        }
        buffer.rewind()
    }

    @JvmStatic
    fun rotateBitmap2(bitmap: Bitmap, degrees: Int): Bitmap? {
        // A zero rotation returns the input itself, unrecycled.
        if (degrees == 0) return bitmap
        val matrix = Matrix()
        matrix.setRotate(degrees.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false)
        Log.i("rotateBitmap(), before recycle(), availableMb=" + BuildFlags.availableMb() +
                ", width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight())
        // The input is recycled once a new bitmap exists, so callers must not use it after this
        // call.
        if (result != bitmap) {
            bitmap.recycle()
        }
        
        Log.i("rotateBitmap(), after recycle(), availableMb=" + BuildFlags.availableMb())
        // A recycled result is reported to Crashlytics and turned into null.
        if (result.isRecycled) {
            val message = "rotateBitmap: result is recycled!"
            CrashlyticsFacade.recordException(IllegalStateException(message))
            return null
        }
        return result
    }
}
