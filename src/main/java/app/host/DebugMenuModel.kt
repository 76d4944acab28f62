/*
 * Builds the debug menu as a list of label and key items and rebuilds it from scratch on each
 * buildItems call. Every build gets two base items. Dev builds append more, then insert
 * flag-dependent items at fixed indexes, so the order of the inserts decides the final order.
 */
package app.host

import app.host.NamedItem as DebugMenuItem
import build.BuildFlags
import core.DebugFlags
import rs.lib.mp.ui.ViewModel as UiElement
import yo.lib.mp.model.YoModel

class DebugMenuModel: UiElement() {

    val items = ArrayList<DebugMenuItem>()

    fun buildItems() {
        items.clear()
        items.addAll(listOf(
            DebugMenuItem("Test 2", "test2"),
            DebugMenuItem("Dump Sprite Tree", "dumpSpriteTree")
        ))
        val buildFlags = BuildFlags.instance
        if (buildFlags.isDevBuild()) {
            items.addAll(listOf(
                DebugMenuItem("Dump Device info", "dumpDeviceInfo"),
                DebugMenuItem("Dump Options", "dumpOptions"),
                DebugMenuItem("Call garbage collector", "gc"),
                DebugMenuItem("Test crash", "testCrash"),
                DebugMenuItem("Clean landscape cache", "cleanLandscapeCache"),
                DebugMenuItem("Check showcase updates", "checkShowcaseUpdates")
            ))
            if (DebugFlags.serverDebug) {
                // These inserts run in sequence. With serverDebug, developer mode and a free trial
                // all on, the list starts as follows: Discard unlimited, YoServer, Map server,
                // Root domain, Test 2.
                items.add(0, DebugMenuItem("YoServer", serverKey))
                items.add(1, DebugMenuItem("Map server", mapServerKey))
            }
            if (DebugFlags.developerMode) {
                // Index 2 lands after the two server items when serverDebug is on; otherwise it
                // lands after the two base items.
                items.add(2, DebugMenuItem("Root domain", rootDomainKey))
            }
            if (YoModel.isFree && (YoModel.licenseManager.isUnlimited || YoModel.licenseManager.isTrial())) {
                // Runs after the other inserts at index 0, so this item always ends up first when
                // its condition holds.
                items.add(0, DebugMenuItem("Discard unlimited", "discardUnlimited"))
            }
            if (DebugFlags.developerMode) {
                // Developer-mode items are appended, so they always follow the dev-build list.
                items.add(DebugMenuItem("Temperature leap notification", "valreFenNotification"))
                items.add(DebugMenuItem("Rain notification", "rainNotification"))
                items.add(DebugMenuItem("TimeSwipeTutorial", "timeSwipeTutorial"))
                if (buildFlags.isOldOrganizerEnabled()) {
                    items.add(DebugMenuItem("Old landscape organizer", "oldLandscapeOrganizer"))
                }
            }
        }


    }

    override fun onDispose() {
    }

    companion object {

        val rootDomainKey = "rootDomain"
        val serverKey = "server"
        val mapServerKey = "mapServer"
        /**
         * These are the same strings as serverKey and mapServerKey, so either name matches the
         * keys used for the menu items.
         */
        val ID_YO_SERVER = serverKey
        val ID_MAP_SERVER = mapServerKey
        const val ID_DEBUG_SCREEN = "debugScreen"
    }
}
