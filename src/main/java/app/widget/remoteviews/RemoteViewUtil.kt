/*
 * Helpers that record view changes on RemoteViews for views shown in another process. Several
 * setters go through setInt, which later invokes the named int-taking method on the target view;
 * the others use typed RemoteViews setters for text size, margins and visibility. Each call only
 * records an action, and the view changes when the RemoteViews is applied.
 */
package app.widget.remoteviews

import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewUtil {
    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setColorFilter", color)
    }

    @JvmStatic
    fun setOpaqueColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        // ORing with 0xFF000000 sets the alpha byte to full and keeps the RGB bits, so 0x80336699
        // becomes 0xFF336699.
        setIntProperty(rv, viewId, "setColorFilter", color or 0xFF000000.toInt())
    }

    @JvmStatic
    fun setLayoutMargin(remoteViews: RemoteViews, viewId: Int, margin: Float) {
        // Sets only the left and right margins, in pixels.
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
    }

    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        // ImageView image alpha runs from 0, transparent, to 255, opaque.
        rv.setInt(viewId, "setImageAlpha", alpha)
    }

    @JvmStatic
    private fun setIntProperty(views: RemoteViews, viewId: Int, name: String, value: Int) {
        views.setInt(viewId, name, value)
    }

    @JvmStatic
    fun setPrimaryTextSize(rv: RemoteViews, viewId: Int, size: Int) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    @JvmStatic
    fun setSecondaryTextSize(rv: RemoteViews, viewId: Int, size: Int) {
        // Primary size is in pixels and secondary size in density-independent units, so equal
        // numbers render differently.
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    @JvmStatic
    fun setVisibleOrGone(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }

    @JvmStatic
    fun setVisibleOrInvisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // INVISIBLE keeps the view's layout space, while GONE in setVisibleOrGone removes it.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.INVISIBLE)
    }
}
