/*
 * Draws the source bitmap through a clamped shader into a rounded rectangle on a new ARGB_8888
 * bitmap of the same size, so the margin and corners outside it stay transparent; cornerType has
 * one value and is read only for the cache key.
 */
package transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners of a Picasso image with the given radius, inset by margin, in px.
 */
class CornerTransformation(private val radius: Int, private val margin: Int, private val cornerType: CornerType) : Transformation {
    enum class CornerType {
        ALL
    }

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(margin.toFloat(), margin.toFloat(), (source.width - margin).toFloat(), (source.height - margin).toFloat())
        Canvas(result).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // Picasso expects the source recycled once a new bitmap is returned.
        source.recycle()
        return result
    }

    override fun key(): String = "CornerTransformation(radius=$radius, margin=$margin, cornerType=$cornerType)"
}
