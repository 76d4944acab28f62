/*
 * Defines the "ui" options section and its nested sections: UiOptions holds Hud, and Hud holds
 * Inspector and LocationSearchController, so their JSON sits at ui.hud.inspector and
 * ui.hud.locationSearch even though all three objects are declared inside UiOptions. Each setter
 * calls invalidateOnChange before storing, so a changed value marks the root for the next apply,
 * while doReadJson restores each value, or its default when the section is missing.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * Options of the screen: the HUD, its inspector and location search, the copyright bar and the
 * landscape actions.
 */
object UiOptions : OptionsNode("ui") {
    var toShowCopyrightBar: Boolean = true
        private set

    /**
     * The property's setter is private, so this function is the only outside way to change it and
     * the one that invalidates.
     */
    fun setToShowCopyrightBar(value: Boolean) {
        invalidateOnChange(toShowCopyrightBar, value)
        toShowCopyrightBar = value
    }

    var areLandscapeActionsVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var lastGeoLandscapeBindingRequestTimestamp: Long = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmField
    val hud = Hud

    /**
     * Attaching Hud here sets its parent, which invalidation needs to reach the root; children are
     * read and written in the order they are added.
     */
    init {
        addChild(hud)
    }

    override fun doReadJson(json: JsonObject?) {
        // This goes through the private setter, which does not invalidate, while the values below
        // go through invalidating setters; the root ignores those calls while it reads.
        toShowCopyrightBar = JsonHelper.getBoolean(json, "copyrightBar", true)
        areLandscapeActionsVisible = JsonHelper.getBoolean(json, "landscapeActionsVisible", false)
        // 0 when the key or the whole section is missing.
        lastGeoLandscapeBindingRequestTimestamp = JsonHelper.getLong(json, "lastGeoLandscapeBindingRequestTimestamp", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "copyrightBar", toShowCopyrightBar)
        JsonHelper.putBoolean(parent, "landscapeActionsVisible", areLandscapeActionsVisible)
        JsonHelper.putLong(parent, "lastGeoLandscapeBindingRequestTimestamp", lastGeoLandscapeBindingRequestTimestamp)
    }

    object Hud : OptionsNode("hud") {
        var isVisible: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        @JvmField
        val inspector = Inspector

        @JvmField
        val locationSearchController = LocationSearchController

        /**
         * Both children invalidate through Hud, so their changes reach the root through UiOptions.
         */
        init {
            addChild(inspector)
            addChild(locationSearchController)
        }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonHelper.getBoolean(json, "visible", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "visible", isVisible)
        }
    }

    object Inspector : OptionsNode("inspector") {
        var isVisible: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * Set once the user turned a page of the inspector.
         */
        var isPageChanged: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonHelper.getBoolean(json, "visible", true)
            isPageChanged = JsonHelper.getBoolean(json, "pageChanged", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "visible", isVisible)
            JsonHelper.putBoolean(parent, "pageChanged", isPageChanged)
        }
    }

    object LocationSearchController : OptionsNode("locationSearch") {
        private var keyboardVisible: Boolean = true

        fun isKeyboardVisible(): Boolean = keyboardVisible

        /**
         * keyboardVisible is a plain field, so this function is the only path that invalidates;
         * doReadJson assigns the field directly.
         */
        fun setKeyboardVisible(value: Boolean) {
            invalidateOnChange(keyboardVisible, value)
            keyboardVisible = value
        }

        override fun doReadJson(json: JsonObject?) {
            keyboardVisible = JsonHelper.getBoolean(json, "keyboardVisible", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "keyboardVisible", keyboardVisible)
        }
    }
}
