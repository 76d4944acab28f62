/*
 * Looks up an Android framework string resource by name. When getIdentifier returns 0, meaning no
 * match, it returns defaultValue instead.
 */
package app.host2

import android.content.res.Resources

object SystemStrings {
    @JvmStatic
    fun resolveSystemString(resourceName: String?, defaultValue: String): String {
        val r = Resources.getSystem()
        val resId = r.getIdentifier(resourceName, "string", "android")
        return if (resId != 0) r.getString(resId)
        else defaultValue
    }
}
