/*
 * Holds an app widget's size range in four integer fields and, from API 31, the list of exact
 * sizes from the options Bundle. It is built either from explicit values or from the
 * AppWidgetManager options Bundle, where any missing key reads as 0. copy duplicates the four
 * fields, and the copy shares the same sizes list object.
 */
package app.widget3

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.os.Parcelable

class WidgetOptions {
    @JvmField
    var minWidth = 0
    @JvmField
    var minHeight = 0
    @JvmField
    var maxHeight = 0
    @JvmField
    var maxWidth = 0
    private var sizes: List<SizeF>? = null

    /**
     * Arguments come in min width, min height, max width, max height order; getDefaultOptions
     * passes equal min and max values.
     */
    constructor(minWidth: Int, minHeight: Int, maxWidth: Int, maxHeight: Int) {
        this.minWidth = minWidth
        this.minHeight = minHeight
        this.maxHeight = maxHeight
        this.maxWidth = maxWidth
    }

    private constructor()

    fun copy(): WidgetOptions {
        val copy = WidgetOptions()
        copy.minWidth = minWidth
        copy.minHeight = minHeight
        copy.maxHeight = maxHeight
        copy.maxWidth = maxWidth
        copy.sizes = sizes
        return copy
    }

    fun getSizes(): List<SizeF>? {
        return sizes
    }

    /**
     * 0 is the Bundle default, so false means no min width was supplied.
     */
    fun hasMinWidth(): Boolean {
        return minWidth != 0
    }

    constructor(options: Bundle) {
        maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        // Below API 31, sizes stays null.
        if (Build.VERSION.SDK_INT >= 31) {
            //fill sizes
            sizes = options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        }
    }

    override fun toString(): String {
        val hasSizes = sizes != null && !sizes!!.isEmpty()
        return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d, hasSizes=%b", maxWidth, maxHeight, minWidth, minHeight, hasSizes)
    }
}
