package app.image

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import app.mathutil.NumberUtils

/**
 * Blurs bitmaps with ScriptIntrinsicBlur. The RenderScript context is created on first blur and
 * destroyed by release.
 */
class RenderScriptBlur(context: Context?) {
    private var initialized = false
    private var context: Context? = context
    private val renderScript = lazy { createRenderScript() }

    private fun blurBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        // Let's create an empty bitmap with the same size of the
        // bitmap we want to blur
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

        val rs = getRenderScript()

        // Allocate memory for Renderscript to work with
        val input = Allocation.createFromBitmap(rs, bitmap)
        val outAlloc = Allocation.createFromBitmap(rs, output)

        // Load up an instance of the specific script that we want to use.
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        // The input allocation is read, and forEach writes into a separate allocation backed by output.
        script.setInput(input)

        // Set the blur radius
        script.setRadius(radius)

        // Start the ScriptIntrinisicBlur
        script.forEach(outAlloc)

        // Copy the output to the blurred bitmap
        outAlloc.copyTo(output)
        input.destroy()
        outAlloc.destroy()
        script.destroy()


        return output
    }

    private fun getRenderScript(): RenderScript {
        return this.renderScript.value
    }

    private fun createRenderScript(): RenderScript {
        // Lets release skip reading the lazy value, which would create a RenderScript just to
        // destroy it.
        initialized = true;

        return RenderScript.create(context)
    }

    fun blur(bitmap: Bitmap, radius: Float, scale: Float) : Bitmap {
        val originWidth = bitmap.getWidth().toFloat()
        val originHeight = bitmap.getHeight().toFloat()

        // Scale original bitmap
        val inputBitmap: Bitmap
        // Blurring a downscaled copy is cheaper. For example, 1000x600 at scale 0.25 becomes
        // 250x150, then is scaled back with filtering.
        if (scale != 1f) {
           inputBitmap = Bitmap.createScaledBitmap(
               bitmap,
               NumberUtils.roundFloatToInt(originWidth * scale),
               NumberUtils.roundFloatToInt(originHeight * scale),
               false)
        } else {
            // Don't recycle the source
            inputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }

        val outputBitmap = blurBitmap(inputBitmap, radius)

        if (scale != 1f) {
            // Recycle the compressed bitmap
            inputBitmap.recycle()

            // Create final blurred original bitmap
            val scaledBMP = Bitmap.createScaledBitmap(outputBitmap, bitmap.width, bitmap.height, true)
            outputBitmap.recycle()
            return scaledBMP
        } else {
            return outputBitmap
        }
    }

    fun release() {
        if (this.initialized) {
            this.getRenderScript().destroy();
        }

        // Set null related objects
        context = null
    }

    companion object {
    }
}
