package app.settings

import app.billing.Purchase
import app.preference.BooleanPreference
import app.preference.IntPreference
import app.preference.PreferenceGroup2
import app.preference.TitledPreference
import build.BuildFlags
import units.TemperatureFormatter
import i18n.Localizer
import callback.Callback2
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions

class MainSettingsScreen : SettingsScreen() {
    override val title: String = Localizer.settingsTitle()
    /**
     * Stays null until setCallback is called; onCopyrightBarChanged uses a safe call, so a
     * free-license toggle before then just resets the value.
     */
    private var callback: Callback2? = null

    override fun buildItems() {
        // Clearing first lets buildItems run again without duplicating groups, because every item
        // is recreated with fresh state.
        clear()
        val mainGroup = PreferenceGroup2("main", null)
        this.addItem(mainGroup)
        if (BuildFlags.isFeatureEnabled()) {
            val downloadItem = TitledPreference("download_new_version", Localizer.translate("Download new version!"))
            downloadItem.summary = Localizer.translate("You need to update YoWindow")
            downloadItem.isEnabled = false
            // Shown only when remote config reports a newer release and the store is not the one
            // excluded here.
            downloadItem.isVisible = YoModel.remoteConfig.isNewReleaseAvailable && YoModel.store != Store.HUAWEI
            downloadItem.isEditable = true
            mainGroup.addItem(downloadItem)
        }
        if (BuildFlags.isFeatureEnabled()) {
            val subscriptionItem = TitledPreference("subscription", Localizer.translate("Subscription"))
            subscriptionItem.isEnabled = false
            // Visible when subscriptions drive the license, nothing has been bought yet, and
            // either people-unlock is unavailable or already applied; once people-unlock is active
            // the entry stays visible but is not editable.
            subscriptionItem.isVisible = this.hasSubscriptionPower && this.billingPurchase == null && (!YoModel.licenseManager.getCanUnlockForPeople() || YoModel.billingModel.isUnlockedForPeople())
            subscriptionItem.isEditable = !YoModel.billingModel.isUnlockedForPeople()
            this.addItem(subscriptionItem)
            val fullVersionItem = TitledPreference("get_full_version", Localizer.translate("Get Full Version"))
            fullVersionItem.summary = Localizer.translate("No ads") + ". " + Localizer.translate("Remove limitations") + "."
            fullVersionItem.isEnabled = false
            fullVersionItem.isVisible = YoModel.licenseManager.isFree() && YoModel.isAdsAvailable
            // With subscriptions in charge, the one-time full version offer is hidden whatever the
            // license and ads check above decided.
            if (this.hasSubscriptionPower) {
                fullVersionItem.isVisible = false
            }
            fullVersionItem.isEditable = true
            mainGroup.addItem(fullVersionItem)
        }
        if (BuildFlags.isFeatureEnabled()) {
            val notificationItem = TitledPreference("notification", Localizer.translate("Notifications"))
            notificationItem.isVisible = YoModel.areNotificationsAvailable
            notificationItem.summary = Localizer.translate("Temperature in Status Bar")
            notificationItem.isEnabled = false
            notificationItem.isEditable = true
            mainGroup.addItem(notificationItem)
            val wallpaperItem = TitledPreference("wallpaper", "Android " + Localizer.translate("Wallpaper"))
            wallpaperItem.isEnabled = false
            wallpaperItem.isVisible = YoModel.isWallpaperAvailable
            // Editability follows visibility, so a hidden wallpaper entry is also not editable.
            wallpaperItem.isEditable = wallpaperItem.isVisible
            mainGroup.addItem(wallpaperItem)
        }
        if (BuildFlags.isFeatureEnabled()) {
            val alarmClockItem = TitledPreference("alarm_clock", Localizer.translate("Alarm Clock"))
            alarmClockItem.isVisible = YoModel.isAlarmClockSupported
            alarmClockItem.summary = Localizer.translate("Wake up with YoWindow")
            alarmClockItem.isEnabled = false
            alarmClockItem.isEditable = true
            mainGroup.addItem(alarmClockItem)
        }
        val soundCategory = PreferenceGroup2("sound_category", Localizer.translate("Sound"))
        this.addItem(soundCategory)
        val soundItem = IntPreference("sound", Localizer.translate("Sound"))
        soundItem.isEnabled = false
        val soundValue = soundItem.valueEvent
        val volume = SoundOptions.volume
        // Stored volume is a fraction, while the item works in whole percent: 0.75 becomes 75, and
        // 0.333 truncates to 33.
        soundValue.value = (100 * volume).toInt()
        val onVolumeChanged = { v: Int ->
            applyVolume(v)
            Unit
        }
        // The listener is attached after the initial value is set, so that first assignment does
        // not go through applyVolume.
        soundItem.valueEvent.add(onVolumeChanged)
        soundCategory.addItem(soundItem)
        val weatherTitle = Localizer.translate("Weather")
        val weatherCategory = PreferenceGroup2("weather_category", weatherTitle)
        this.addItem(weatherCategory)
        val weatherItem = TitledPreference("weather", Localizer.translate("Weather"))
        weatherItem.isEnabled = false
        weatherItem.isEditable = true
        weatherCategory.addItem(weatherItem)
        val unitsTitle = Localizer.translate("Units")
        val unitsItem = UnitsItem(unitsTitle)
        unitsItem.isEnabled = false
        unitsItem.isEditable = true
        weatherCategory.addItem(unitsItem)
        val viewCategory = PreferenceGroup2("view", Localizer.translate("View"))
        this.addItem(viewCategory)
        val parallaxItem = BooleanPreference("parallax_effect", Localizer.translate("Parallax effect"))
        parallaxItem.summary = Localizer.translate("An illusion of 3D space when you tilt the device")
        parallaxItem.isEnabled = false
        parallaxItem.isVisible = YoModel.isParallaxAvailable
        val parallaxValue = parallaxItem.valueEvent
        val parallaxEnabled = GeneralOptions.getParallax().isEnabled
        parallaxValue.value = java.lang.Boolean.valueOf(parallaxEnabled)
        val onParallaxChanged = { isEnabled: Boolean ->
            setParallaxEnabled(isEnabled)
            Unit
        }
        parallaxItem.valueEvent.add(onParallaxChanged)
        viewCategory.addItem(parallaxItem)
        val copyrightBarItem = BooleanPreference("show_copyright_bar", Localizer.translate("Show links bar at the bottom"))
        if (YoModel.licenseManager.isFree()) {
            copyrightBarItem.summary = Localizer.translate("Available in Full Version")
        }
        var valueEvent = copyrightBarItem.valueEvent
        var initialValue = UiOptions.toShowCopyrightBar
        valueEvent.value = java.lang.Boolean.valueOf(initialValue)
        // The value event, initial value and listener are declared var because the full screen
        // block below reuses them for its own item.
        var listener = { v: Boolean ->
            onCopyrightBarChanged(copyrightBarItem, v)
            Unit
        }
        copyrightBarItem.valueEvent.add(listener)
        viewCategory.addItem(copyrightBarItem)
        if (BuildFlags.isFeatureEnabled()) {
            val fullScreenItem = BooleanPreference("full_screen", Localizer.translate("Full Screen"))
            fullScreenItem.isVisible = !YoModel.isSberDevice
            fullScreenItem.isEnabled = false
            valueEvent = fullScreenItem.valueEvent
            initialValue = GeneralOptions.isImmersiveMode
            valueEvent.value = java.lang.Boolean.valueOf(initialValue)
            listener = { v: Boolean ->
                applyImmersiveMode(fullScreenItem, v)
                Unit
            }
            fullScreenItem.valueEvent.add(listener)
            viewCategory.addItem(fullScreenItem)
        }
        // the view category is shown only when at least one of its items is visible
        viewCategory.isVisible = viewCategory.items.any { it.isVisible }
        val moreCategory = PreferenceGroup2("more", Localizer.translate("More"))
        this.addItem(moreCategory)
        val advancedItem = TitledPreference("advanced", Localizer.translate("Advanced"))
        advancedItem.isEnabled = false
        advancedItem.isEditable = true
        moreCategory.addItem(advancedItem)
        if (BuildFlags.isFeatureEnabled()) {
            val widgetsItem = TitledPreference("widgets", Localizer.translate("Widgets"))
            widgetsItem.isEnabled = false
            widgetsItem.isVisible = YoModel.areWidgetsAvailable
            widgetsItem.isEditable = widgetsItem.isVisible
            moreCategory.addItem(widgetsItem)
        }
        if (BuildFlags.isFeatureEnabled()) {
            val subscriptionSettingsItem = TitledPreference("subscription_settings", Localizer.translate("Subscription"))
            subscriptionSettingsItem.isEnabled = false
            // Mirrors the subscription entry above: shown only when a purchase exists and the
            // store is neither of the two excluded ones; editable only with an unlimited
            // subscription.
            subscriptionSettingsItem.isVisible = this.hasSubscriptionPower && this.billingPurchase != null && YoModel.store != Store.RUSTORE && YoModel.store != Store.APPBAZAR
            subscriptionSettingsItem.isEditable = YoModel.billingModel.isUnlimitedSubscribed()
            moreCategory.addItem(subscriptionSettingsItem)
        }
        if (BuildFlags.isFeatureEnabled()) {
            val rateItem = TitledPreference("rate", Localizer.translate("Rate YoWindow"))
            rateItem.isVisible = YoModel.isRateAvailable
            rateItem.isEnabled = false
            rateItem.isEditable = true
            moreCategory.addItem(rateItem)
        }
        val aboutItem = TitledPreference("about", Localizer.translate("About"))
        aboutItem.isEnabled = false
        aboutItem.isEditable = true
        moreCategory.addItem(aboutItem)
        val peopleSubscriptionItem = TitledPreference("subscription_for_people", Localizer.translate("Get Full Version"))
        peopleSubscriptionItem.summary = Localizer.translate("No ads") + ". " + Localizer.translate("Remove limitations") + "."
        peopleSubscriptionItem.isEnabled = false
        // Offered only to free, ad-supported installs that can unlock for people; it goes into the
        // main group although it is built after the More category.
        peopleSubscriptionItem.isVisible = YoModel.licenseManager.isFree() && YoModel.isAdsAvailable && YoModel.licenseManager.getCanUnlockForPeople()
        peopleSubscriptionItem.isEnabled = false
        mainGroup.addItem(peopleSubscriptionItem)
        // Its visibility is left to DebugItem.onRun rather than set here.
        val debugItem = DebugItem()
        debugItem.isEnabled = false
        debugItem.isEditable = true
        moreCategory.addItem(debugItem)
    }

    override fun onDispose() {
    }

    private fun applyVolume(value: Int) {
        // Inverse of the conversion in buildItems: 40 becomes 0.4f.
        SoundOptions.volume = value.toFloat() / 100f
    }

    private fun applyImmersiveMode(preference: BooleanPreference, enabled: Boolean) {
        val valueEvent = preference.valueEvent
        // The stored flag comes from the preference's current event value, not from the enabled
        // argument; the cast requires the event to hold a Boolean.
        val value = valueEvent.value as Boolean
        GeneralOptions.setImmersiveMode(value)
    }

    private fun onCopyrightBarChanged(preference: BooleanPreference, enabled: Boolean) {
        // A free license cannot hide the bar, so the value is forced back to true and the
        // registered callback, if any, lets the caller react. Other licenses store the new choice
        // in UiOptions.
        if (YoModel.licenseManager.isFree()) {
            preference.valueEvent.value = true
            this.callback?.invoke()
        } else {
            UiOptions.setToShowCopyrightBar(enabled)
        }
    }

    /**
     * Current purchase, or null when billing holds none; it chooses between the pre-purchase
     * subscription entry and the subscription settings entry.
     */
    private val billingPurchase: Purchase?
        get() {
            return YoModel.billingModel.purchase
        }

    private val hasSubscriptionPower: kotlin.Boolean
        get() {
            return YoModel.licenseManager.isSubscriptionPowered()
        }

    private fun setParallaxEnabled(enabled: kotlin.Boolean) {
        GeneralOptions.getParallax().isEnabled = enabled
    }

    fun setCallback(callback: Callback2) {
        this.callback = callback
    }

    /**
     * Debug entry whose visibility is set from DebugOptions.isDebugMode each time onRun is called.
     */
    class DebugItem : TitledPreference {
        override fun onRun() {
            isVisible = DebugOptions.isDebugMode
        }

        constructor() : super("debug", "Debug")
    }

    /**
     * Units entry whose summary becomes the formatter's current temperature label on each onRun,
     * so it reflects whichever unit system was last reset.
     */
    class UnitsItem(name: String) : TitledPreference("units", name) {
        override fun onRun() {
            val value = TemperatureFormatter.currentLabel()
            this.summary = value
        }
    }
}
