/*
 * Holds the app's general saved options as one node named "general": plain values whose setters
 * report changes through invalidateOnChange, ordered sets and maps for seen features and offer
 * scheduling, and child nodes for app updates, parallax, extras, seen landscapes and three guides.
 * doReadJson fills the fields from the node's JSON with the same defaults as the initial values,
 * and pushes the unit system and GMT correction into global state; doWriteJson writes the fields
 * back under the same keys. Some setters also call apply on the parent Options at once, for values
 * that callers change without applying afterwards.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonHelper
import time.TimeUtils
import units.TemperatureFormatter

/**
 * General options: tutorials and guides seen, features seen, offers scheduled by launch count,
 * rating, screen and photo landscape choices, and the version the app was installed with.
 */
object GeneralOptions : OptionsNode("general") {
    /**
     * Thirty days in milliseconds: 30*24*60*60 = 2,592,000 is computed as Int, and the final 1000L
     * widens the product to Long, 2,592,000,000, a value that would not fit in Int.
     */
    private const val RATE_CLICK_EXPIRATION_MS = 30 * 24 * 60 * 60 * 1000L

    /**
     * The setter pattern used by the plain fields below: invalidateOnChange gets the old and new
     * value before the field is overwritten.
     */
    var installVersion: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var installVersionCode: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var tutorialComplete: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Read-only view of tutorialComplete; writes go through tutorialComplete itself.
     */
    val isTutorialComplete: Boolean get() = tutorialComplete

    /**
     * The private setter sends outside writes through setTutorialInspectorComplete, which reports
     * the change; doReadJson assigns through the private setter without that report.
     */
    var isTutorialInspectorComplete: Boolean = false
        private set

    fun setTutorialInspectorComplete(value: Boolean) {
        invalidateOnChange(isTutorialInspectorComplete, value)
        isTutorialInspectorComplete = value
    }

    var isTutorialSwipeDownComplete: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isTutorialSwipeDownCancelled: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * True only when the main and inspector tutorials are done and the swipe-down tutorial was
     * either finished or cancelled; for example, main done, inspector done, swipe-down cancelled
     * gives true, while a swipe-down neither finished nor cancelled gives false.
     */
    val areTutorialsComplete: Boolean
        get() = tutorialComplete && isTutorialInspectorComplete && (isTutorialSwipeDownComplete || isTutorialSwipeDownCancelled)

    /**
     * As with isTutorialInspectorComplete, outside writes go through setImmersiveMode, and
     * doReadJson assigns the field directly.
     */
    var isImmersiveMode: Boolean = false
        private set

    fun setImmersiveMode(value: Boolean) {
        invalidateOnChange(isImmersiveMode, value)
        isImmersiveMode = value
    }

    var keepScreenOn: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Both photo landscape flags start true, and doReadJson passes true as their default too.
     */
    var toShowWaterInPhotoLandscapes: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var toShowIceInPhotoLandscapes: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Water on photo landscapes is detected automatically unless the user turned it off.
     */
    fun glAutoDetectShowWaterOnPhotoLandscapes(): Boolean = toShowWaterInPhotoLandscapes

    var toShowExternalStorageAlert: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var toShowUnlimitedVsFreeAlert: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Null until the user chose; then whether home shows the device time zone.
     */
    var toShowDeviceTimeZoneForHome: Boolean? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Changing this property stores the value only; it reaches TimeUtils.setGmtCorrection when
     * doReadJson runs.
     */
    var gmtCorrectionMinutes: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isNotificationPermissionRequested: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var ruSubscriptionOffered: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Starts true, and doReadJson also defaults to true when the key is absent.
     */
    var isRateRequired: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Private, so changes go through setRateClickedGmt; 0 stands for never clicked, which
     * isRateClickedExpired treats as expired.
     */
    private var rateClickedGmt: Long = 0

    fun setRateClickedGmt(value: Long) {
        invalidateOnChange(rateClickedGmt, value)
        rateClickedGmt = value
    }

    /**
     * True when rating was never clicked or the click is older than 30 days.
     */
    val isRateClickedExpired: Boolean
        get() = rateClickedGmt == 0L || TimeUtils.nowGmt() > rateClickedGmt + RATE_CLICK_EXPIRATION_MS

    var lastSaleDate: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var lastValreFenCheckGmt: Long = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The day at home of the last morning rain check, -1 before the first.
     */
    var lastRainCheckDay: Long = -1
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var screenSwipeLastUseTimestamp: Long = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The guides' remind counters are saved at once: the guides count and apply nothing after.
     */
    var screenSwipeGuideRemindCounter: Int = 0
        set(value) {
            // The as? cast leaves apply uncalled while the parent is not an Options, for example
            // before this node is attached to one.
            invalidateOnChange(field, value)
            field = value
            (parent as? Options)?.apply()
        }

    /**
     * Applies the parent at once, like screenSwipeGuideRemindCounter; the three counters after it
     * do the same.
     */
    var reportWeatherGuideRemindCounter: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
            (parent as? Options)?.apply()
        }

    var radarButtonGuideRemindCounter: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
            (parent as? Options)?.apply()
        }

    var notificationPermissionGuideRemindCounter: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
            (parent as? Options)?.apply()
        }

    var landscapeDiscoveryGuideRemindCounter: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
            (parent as? Options)?.apply()
        }

    var wasHudSwipedUp: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var wasHudSwipedDown: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var wasPhotoLandscapeMade: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var wasLandscapeButtonTapped: Boolean = false
        /**
         * Writable only through landscapeButtonTapped, which sets this flag and the tap time
         * together.
         */
        private set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var landscapeButtonTapTimestamp: Long = 0
        private set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Records that the landscape button was tapped and the time from TimeUtils.now(); both writes
     * pass through invalidateOnChange.
     */
    fun landscapeButtonTapped() {
        wasLandscapeButtonTapped = true
        landscapeButtonTapTimestamp = TimeUtils.now()
    }

    @JvmStatic
    var wasAnyLandscapeSelected: Boolean = false
        private set

    fun setWasAnyLandscapeSelected(value: Boolean) {
        invalidateOnChange(wasAnyLandscapeSelected, value)
        wasAnyLandscapeSelected = value
        (parent as? Options)?.apply()
    }

    /**
     * Outside writes go through setWasOpenAnyLandscapeSeen, which, unlike
     * setWasAnyLandscapeSelected, does not apply the parent.
     */
    var wasOpenAnyLandscapeSeen: Boolean = false
        private set

    fun setWasOpenAnyLandscapeSeen(value: Boolean) {
        invalidateOnChange(wasOpenAnyLandscapeSeen, value)
        wasOpenAnyLandscapeSeen = value
    }

    /**
     * The interstitial after the splash is skipped on the first session of an install.
     */
    fun getToSkipPostSplashInterstitial(): Boolean = !tutorialComplete

    /**
     * Insertion-ordered, so the saved array lists features in the order they were first marked.
     */
    private val seenFeatures = LinkedHashSet<String>()

    fun wasFeatureSeen(id: String): Boolean = seenFeatures.contains(id)

    /**
     * Saved at once: the buttons and guides that mark a feature seen apply nothing after.
     */
    fun markFeatureSeen(id: String) {
        // add returns false for an id already present, so marking it again neither invalidates nor
        // applies.
        if (!seenFeatures.add(id)) return
        invalidate()
        (parent as? Options)?.apply()
    }

    /**
     * Per offer tag, the session count at which the offer shows next; tags never set read as 0
     * through getNextOfferLaunchCount.
     */
    private val nextOfferLaunchCounts = LinkedHashMap<String, Long>()

    /**
     * Per-tag override of how many sessions scheduleNextLaunchOffer waits; tags without one use
     * the caller's default.
     */
    private val offerLaunchDeltas = LinkedHashMap<String, Int>()

    /**
     * The session count at which the offer [tag] shows next; -1 means never.
     */
    fun getNextOfferLaunchCount(tag: String): Long = nextOfferLaunchCounts[tag] ?: 0L

    fun setNextOfferLaunchCount(tag: String, value: Long) {
        // A tag not yet present gives null, which never equals value, so the first set for a tag
        // always stores and invalidates.
        if (nextOfferLaunchCounts[tag] == value) return
        nextOfferLaunchCounts[tag] = value
        invalidate()
    }

    /**
     * Widens to Long and delegates, so both overloads share the unchanged-value check.
     */
    fun setNextOfferLaunchCount(tag: String, value: Int) {
        setNextOfferLaunchCount(tag, value.toLong())
    }

    fun setOfferLaunchDelta(tag: String, delta: Int) {
        // Same check as for launch counts: an equal delta is ignored, a new or changed one is
        // stored and invalidates.
        if (offerLaunchDeltas[tag] == delta) return
        offerLaunchDeltas[tag] = delta
        invalidate()
    }

    /**
     * Shows the offer again after [defaultDelta] more sessions, or the delta set for [tag].
     */
    fun scheduleNextLaunchOffer(tag: String, defaultDelta: Int) {
        // Example: session count 12, no delta stored for the tag, defaultDelta 5, so the next
        // count becomes 17; a stored delta of 3 would give 15 instead.
        val delta = offerLaunchDeltas[tag] ?: defaultDelta
        setNextOfferLaunchCount(tag, GeneralSettings.activitySessionCount + delta)
    }

    /**
     * These fields expose the child nodes to Java without getters; they are the same objects that
     * init adds as children.
     */
    @JvmField
    val appUpdate = AppUpdate

    @JvmField
    val parallax = Parallax

    @JvmField
    val haveFun = HaveFun

    @JvmField
    val seenLandscapes = SeenLandscapes

    /**
     * Each Guide is its own instance with its own name passed to OptionsNode, so the three guides
     * keep separate values.
     */
    @JvmField
    val authoredLandscapesAndroidQMigrationGuide = Guide("authoredLandscapesAndroidQMigrationGuide")

    @JvmField
    val backgroundLocationDisabledGuide = Guide("backgroundLocationDisabledGuide")

    @JvmField
    val paymentIsBackSoonRuGuide = Guide("paymentIsBackSoonRuGuide")

    /**
     * Getter for the same Parallax object that the parallax field holds.
     */
    fun getParallax(): Parallax = parallax

    /**
     * Property initializers and init blocks run in source order, so the Guide fields above are
     * built before this runs; moved above them, init would read them before they are created.
     */
    init {
        addChild(appUpdate)
        addChild(parallax)
        addChild(haveFun)
        addChild(seenLandscapes)
        addChild(authoredLandscapesAndroidQMigrationGuide)
        addChild(backgroundLocationDisabledGuide)
        addChild(paymentIsBackSoonRuGuide)
    }

    /**
     * Fields with a private setter or none, such as isTutorialInspectorComplete, isImmersiveMode,
     * rateClickedGmt, wasAnyLandscapeSelected and wasOpenAnyLandscapeSeen, are assigned directly
     * here, without invalidateOnChange.
     */
    override fun doReadJson(json: JsonObject?) {
        installVersion = JsonHelper.getString(json, "installVersion")
        installVersionCode = JsonHelper.getInt(json, "installVersionCode", 0)
        // The unit system changes only when the key is present; it is held by
        // TemperatureFormatter, not by this node, and doWriteJson reads it back from there.
        JsonHelper.getString(json, "unitSystem")?.let { TemperatureFormatter.setUnitSystem(it) }
        werePhotoLandscapesUpgradedForYoWindow_2_4 = JsonHelper.getBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = JsonHelper.getBoolean(json, "wereRegionsUpgradedForYoWindow_2_7", false)
        tutorialComplete = JsonHelper.getBoolean(json, "tutorialComplete", false)
        isTutorialInspectorComplete = JsonHelper.getBoolean(json, "tutorialInspectorComplete", false)
        isTutorialSwipeDownComplete = JsonHelper.getBoolean(json, "tutorialSwipeDownComplete", false)
        isTutorialSwipeDownCancelled = JsonHelper.getBoolean(json, "tutorialSwipeDownCancelled", false)
        isImmersiveMode = JsonHelper.getBoolean(json, "immersiveMode", false)
        keepScreenOn = JsonHelper.getBoolean(json, "keepScreenOn", false)
        keepTvScreenOn = JsonHelper.getBoolean(json, "keepTvScreenOn", false)
        toShowWaterInPhotoLandscapes = JsonHelper.getBoolean(json, "showWaterInPhotoLandscapes", true)
        toShowIceInPhotoLandscapes = JsonHelper.getBoolean(json, "showIceInPhotoLandscapes", true)
        toShowExternalStorageAlert = JsonHelper.getBoolean(json, "showExternalStorageAlert", true)
        toShowUnlimitedVsFreeAlert = JsonHelper.getBoolean(json, "showUnlimitedVsFreeAlert", true)
        // containsKey keeps the three states: an absent key leaves null, meaning no choice yet,
        // and a present one gives its boolean; doWriteJson omits the key while null, so null
        // survives a write and a read.
        toShowDeviceTimeZoneForHome =
            if (JsonHelper.containsKey(json, "showDeviceTimeZoneForHome")) JsonHelper.getBoolean(json, "showDeviceTimeZoneForHome", false) else null
        gmtCorrectionMinutes = JsonHelper.getInt(json, "gmtCorrectionMinutes", 0)
        // Pushes the loaded correction into TimeUtils; within this node, only reading does that.
        TimeUtils.setGmtCorrection(gmtCorrectionMinutes)
        isNotificationPermissionRequested = JsonHelper.getBoolean(json, "notificationPermissionRequested", false)
        ruSubscriptionOffered = JsonHelper.getBoolean(json, "ruSubscriptionOffered", false)
        isRateRequired = JsonHelper.getBoolean(json, "rateRequired", true)
        rateClickedGmt = JsonHelper.getLong(json, "rateClickedGmt", 0L)
        lastSaleDate = JsonHelper.getString(json, "lastSaleDate")
        lastValreFenCheckGmt = JsonHelper.getLong(json, "lastValreFenCheckGmt", 0L)
        // Defaults to -1 when absent, the same as the field's initial value before the first
        // check.
        lastRainCheckDay = JsonHelper.getLong(json, "lastRainCheckDay", -1L)
        screenSwipeLastUseTimestamp = JsonHelper.getLong(json, "screenSwipeLastUseTimestamp", 0L)
        // These assignments go through the counters' setters, which also call apply on a parent
        // Options.
        screenSwipeGuideRemindCounter = JsonHelper.getInt(json, "screenSwipeGuideRemindCounter", 0)
        reportWeatherGuideRemindCounter = JsonHelper.getInt(json, "reportWeatherGuideRemindCounter", 0)
        radarButtonGuideRemindCounter = JsonHelper.getInt(json, "radarButtonGuideRemindCounter", 0)
        notificationPermissionGuideRemindCounter = JsonHelper.getInt(json, "notificationPermissionGuideRemindCounter", 0)
        landscapeDiscoveryGuideRemindCounter = JsonHelper.getInt(json, "landscapeDiscoveryGuideRemindCounter", 0)
        wasHudSwipedUp = JsonHelper.getBoolean(json, "hudSwipedUp", false)
        wasHudSwipedDown = JsonHelper.getBoolean(json, "hudSwipedDown", false)
        wasPhotoLandscapeMade = JsonHelper.getBoolean(json, "photoLandscapeMade", false)
        wasLandscapeButtonTapped = JsonHelper.getBoolean(json, "landscapeButtonTapped", false)
        landscapeButtonTapTimestamp = JsonHelper.getLong(json, "landscapeButtonTapTimestamp", 0L)
        wasAnyLandscapeSelected = JsonHelper.getBoolean(json, "anyLandscapeSelected", false)
        wasOpenAnyLandscapeSeen = JsonHelper.getBoolean(json, "openAnyLandscapeSeen", false)
        // Each collection is cleared first, so keys missing from the JSON leave it empty instead
        // of holding earlier values.
        seenFeatures.clear()
        // jsonPrimitive throws IllegalArgumentException for an element that is not a primitive.
        JsonHelper.getArray(json, "seenFeatures")?.forEach { seenFeatures.add(it.jsonPrimitive.content) }
        nextOfferLaunchCounts.clear()
        // Values are parsed from their text; a value that is not a whole number makes toLong, or
        // toInt below, throw NumberFormatException.
        JsonHelper.getObject(json, "nextOfferLaunchCounts")?.forEach { (tag, value) ->
            nextOfferLaunchCounts[tag] = value.jsonPrimitive.content.toLong()
        }
        offerLaunchDeltas.clear()
        JsonHelper.getObject(json, "offerLaunchDeltas")?.forEach { (tag, value) ->
            offerLaunchDeltas[tag] = value.jsonPrimitive.content.toInt()
        }
    }

    /**
     * Writes under the same keys doReadJson reads, so writing and then reading restores the
     * fields.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putString(parent, "installVersion", installVersion)
        JsonHelper.putInt(parent, "installVersionCode", installVersionCode)
        // Stored from TemperatureFormatter's current unit system through key(), the string form
        // that doReadJson passes to setUnitSystem.
        JsonHelper.putString(parent, "unitSystem", TemperatureFormatter.currentUnitSystem().key())
        JsonHelper.putBoolean(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
        JsonHelper.putBoolean(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
        JsonHelper.putBoolean(parent, "tutorialComplete", tutorialComplete)
        JsonHelper.putBoolean(parent, "tutorialInspectorComplete", isTutorialInspectorComplete)
        JsonHelper.putBoolean(parent, "tutorialSwipeDownComplete", isTutorialSwipeDownComplete)
        JsonHelper.putBoolean(parent, "tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled)
        JsonHelper.putBoolean(parent, "immersiveMode", isImmersiveMode)
        JsonHelper.putBoolean(parent, "keepScreenOn", keepScreenOn)
        JsonHelper.putBoolean(parent, "keepTvScreenOn", keepTvScreenOn)
        JsonHelper.putBoolean(parent, "showWaterInPhotoLandscapes", toShowWaterInPhotoLandscapes)
        JsonHelper.putBoolean(parent, "showIceInPhotoLandscapes", toShowIceInPhotoLandscapes)
        JsonHelper.putBoolean(parent, "showExternalStorageAlert", toShowExternalStorageAlert)
        JsonHelper.putBoolean(parent, "showUnlimitedVsFreeAlert", toShowUnlimitedVsFreeAlert)
        toShowDeviceTimeZoneForHome?.let { JsonHelper.putBoolean(parent, "showDeviceTimeZoneForHome", it) }
        JsonHelper.putInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
        JsonHelper.putBoolean(parent, "notificationPermissionRequested", isNotificationPermissionRequested)
        JsonHelper.putBoolean(parent, "ruSubscriptionOffered", ruSubscriptionOffered)
        JsonHelper.putBoolean(parent, "rateRequired", isRateRequired)
        JsonHelper.putLong(parent, "rateClickedGmt", rateClickedGmt)
        JsonHelper.putString(parent, "lastSaleDate", lastSaleDate)
        JsonHelper.putLong(parent, "lastValreFenCheckGmt", lastValreFenCheckGmt)
        JsonHelper.putLong(parent, "lastRainCheckDay", lastRainCheckDay)
        JsonHelper.putLong(parent, "screenSwipeLastUseTimestamp", screenSwipeLastUseTimestamp)
        JsonHelper.putInt(parent, "screenSwipeGuideRemindCounter", screenSwipeGuideRemindCounter)
        JsonHelper.putInt(parent, "reportWeatherGuideRemindCounter", reportWeatherGuideRemindCounter)
        JsonHelper.putInt(parent, "radarButtonGuideRemindCounter", radarButtonGuideRemindCounter)
        JsonHelper.putInt(parent, "notificationPermissionGuideRemindCounter", notificationPermissionGuideRemindCounter)
        JsonHelper.putInt(parent, "landscapeDiscoveryGuideRemindCounter", landscapeDiscoveryGuideRemindCounter)
        JsonHelper.putBoolean(parent, "hudSwipedUp", wasHudSwipedUp)
        JsonHelper.putBoolean(parent, "hudSwipedDown", wasHudSwipedDown)
        JsonHelper.putBoolean(parent, "photoLandscapeMade", wasPhotoLandscapeMade)
        JsonHelper.putBoolean(parent, "landscapeButtonTapped", wasLandscapeButtonTapped)
        JsonHelper.putLong(parent, "landscapeButtonTapTimestamp", landscapeButtonTapTimestamp)
        JsonHelper.putBoolean(parent, "anyLandscapeSelected", wasAnyLandscapeSelected)
        JsonHelper.putBoolean(parent, "openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)
        // The collections are put straight into the map as a JSON array and objects; mapValues and
        // map keep the insertion order of the set and maps.
        parent["seenFeatures"] = JsonArray(seenFeatures.map { JsonPrimitive(it) })
        parent["nextOfferLaunchCounts"] = JsonObject(nextOfferLaunchCounts.mapValues { JsonPrimitive(it.value) })
        parent["offerLaunchDeltas"] = JsonObject(offerLaunchDeltas.mapValues { JsonPrimitive(it.value) })
    }

    /**
     * The app version last offered as an update.
     */
    object AppUpdate : OptionsNode("appUpdate") {
        /**
         * 0 both initially and when the key is absent on read.
         */
        var lastOfferVersionCode: Long = 0
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            lastOfferVersionCode = JsonHelper.getLong(json, "lastOfferVersionCode", 0)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
        }
    }

    /**
     * The parallax switch starts on, and reading defaults to on when the key is absent.
     */
    object Parallax : OptionsNode("parallax") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "enabled", isEnabled)
        }
    }

    /**
     * Holiday and other playful extras on the landscape.
     */
    object HaveFun : OptionsNode("haveFun") {
        /**
         * Starts true, and reading defaults to true when the key is absent.
         */
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "enabled", isEnabled)
        }
    }

    /**
     * The built-in landscapes the user has seen.
     */
    object SeenLandscapes : OptionsNode("seenLandscapes") {
        /**
         * Insertion-ordered ids, saved as the "native" array.
         */
        private val ids = LinkedHashSet<String>()

        fun isNativeLandscapeSeen(id: String): Boolean = ids.contains(id)

        fun setNativeLandscapeSeen(id: String) {
            // Only a new id invalidates; repeating an id already seen changes nothing.
            if (ids.add(id)) invalidate()
        }

        override fun doReadJson(json: JsonObject?) {
            // Cleared first, so a read replaces the set instead of adding to it.
            ids.clear()
            JsonHelper.getArray(json, "native")?.forEach { ids.add(it.jsonPrimitive.content) }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent["native"] = JsonArray(ids.map { JsonPrimitive(it) })
        }
    }

    /**
     * A guide shown once or a few times: whether to show it, when it was last shown and how many
     * showings are left.
     */
    class Guide(name: String) : OptionsNode(name) {
        /**
         * The initial values (shown, timestamp 0, countdown 0) match the defaults used on read.
         */
        var toShow: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var timestamp: Long = 0
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var countdown: Int = 0
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            toShow = JsonHelper.getBoolean(json, "toShow", true)
            timestamp = JsonHelper.getLong(json, "timestamp", 0L)
            countdown = JsonHelper.getInt(json, "countdown", 0)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "toShow", toShow)
            JsonHelper.putLong(parent, "timestamp", timestamp)
            JsonHelper.putInt(parent, "countdown", countdown)
        }
    }

    /**
     * Declared after init, yet read and written with the other flags in doReadJson and
     * doWriteJson; init does not use it, so its place has no effect.
     */
    var werePhotoLandscapesUpgradedForYoWindow_2_4: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var wereRegionsUpgradedForYoWindow_2_7: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Keeps the TV's screen on while the app is shown.
     */
    var keepTvScreenOn: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
}
