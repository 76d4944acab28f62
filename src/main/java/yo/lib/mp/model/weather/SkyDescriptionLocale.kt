/*
 * Translates comma-separated English sky descriptions into localized text, one comma part at a
 * time, and caches each result under its raw input string. get registers a listener with Localizer
 * on first use that empties the cache when the locale changes, then serves cached text or builds
 * it through getImpl and getLocalToken. getLocalToken strips at most one leading intensity word,
 * one leading qualifier, a trailing "In Vicinity" and one trailing shower or drizzle word. It
 * looks up what remains in phenomMap, and reassembles the localized pieces in a fixed order. The
 * values in all maps are the keys passed to Localizer.localize.
 */
package yo.lib.mp.model.weather

import i18n.Localizer

object SkyDescriptionLocale {
    /**
     * Intensity words, tested first against the start of the trimmed token; the first key found is
     * removed and the search stops.
     */
    private val prefix0Map by lazy {
        HashMap<String, String>().apply {
            this["Light"] = "Light"
            this["Heavy"] = "Heavy"
        }
    }
    /**
     * Qualifiers, tested after the intensity word is gone, so "Light Freezing Rain" yields
     * "Light", then "Freezing", then the phenomenon "Rain".
     */
    private val prefixMap by lazy {
        HashMap<String, String>().apply {
            this["Shallow"] = "Shallow"
            this["Partial"] = "Partial"
            this["Patches"] = "Patches"
            this["Freezing"] = "Freezing"
            this["Blowing"] = "Blowing"
            this["Low Drifting"] = "Low Drifting"
        }
    }
    /**
     * Trailing words split off the end of the token; "Showers" localizes through the key "Shower".
     */
    private val postfixMap by lazy {
        HashMap<String, String>().apply {
            this["Showers"] = "Shower"
            this["Drizzle"] = "Drizzle"
        }
    }
    /**
     * Exact match on whatever is left of the token; several inputs share one key, such as
     * "Overcast" and "Cloudy", and a token not listed here is output unchanged and unlocalized.
     */
    private val phenomMap by lazy {
        HashMap<String, String>().apply {
            this["Clear"] = "Clear"
            this["Fair"] = "Fair"
            this["Cloudy"] = "Cloudy"
            this["Overcast"] = "Cloudy"
            this["Rain"] = "Rain"
            this["Sleet"] = "Sleet"
            this["Snow"] = "Snow"
            this["Showers"] = "Shower"
            this["Hail"] = "Hail"
            this["Thunderstorm"] = "Thunderstorm"
            this["Fog"] = "Fog"
            this["Mist"] = "Mist"
            this["Smoke"] = "Smoke"
            this["Sand"] = "Sand"
            this["Haze"] = "Haze"
            this["Spray"] = "Spray"
            this["Drizzle"] = "Drizzle"
            this["Snow And Thunder"] = "Snow And Thunder"
            this["Thunderstorm Rain"] = "Rain And Thunder"
            this["Thunderstorms and Rain"] = "Rain And Thunder"
            this["Sleet Showers"] = "Sleet Showers"
            this["Snow Showers"] = "Snow Showers"
            this["Partly Cloudy"] = "Partly Cloudy"
            this["Mostly Cloudy"] = "Mostly Cloudy"
            this["Showers With Thunder"] = "Shower With Thunder"
            this["Rain And Thunder"] = "Rain And Thunder"
            this["Snow Grains"] = "Snow Grains"
            this["Ice Crystals"] = "Ice Crystals"
            this["Ice Pellets"] = "Ice Pellets"
            this["Small Hail"] = "Small Hail"
            this["Unknown Precipitation"] = "Unknown Precipitation"
            this["Volkanic Ash"] = "Volkanic Ash"
            this["Widespread Dust Haze"] = "Widespread Dust Haze"
            this["Well Developed Dust / Sand Whirls"] = "Sand Whirls"
            this["Scattered Clouds"] = "Scattered Clouds"
        }
    }
    /**
     * Suffix text searched for at the end of a token, and the separate key used to localize it.
     */
    private var ourLastDescriptor = "In Vicinity"
    private var ourLastDescriptorKey = "In Vicinity"
    /**
     * Cache keyed by the raw input passed to get; the locale listener clears it so stale
     * translations are rebuilt.
     */
    private val ourTextToLocalMap = HashMap<String, String>()
    private var onLocaleChange: (() -> Unit)? = null

    @JvmStatic
    fun get(text: String): String {
        // onLocaleChange stays non-null after the first call, so the listener is added only once.
        if (onLocaleChange == null) {
            onLocaleChange = { ourTextToLocalMap.clear() }
            Localizer.changeListeners.add(onLocaleChange!!)
        }
        var result = ourTextToLocalMap[text]
        if (result == null) {
            result = getImpl(text)
            ourTextToLocalMap[text] = result
        }
        return result
    }

    private fun getImpl(text: String): String {
        var result = ""
        // Parts are translated independently and rejoined with ", ", so "Fog, Light Rain" becomes
        // two translated parts joined by a comma.
        val parts = text.split(",").toTypedArray()
        for (s in parts) {
            val token = getLocalToken(s)
            if ("" != result) result += ", "
            result += token
        }
        return result
    }

    private fun getLocalToken(token: String): String {
        var token = token
        // Trims every character up to and including space, which covers control characters as well
        // as blanks.
        token = token.trim { it <= ' ' }
        var prefix0: String? = null
        for (k in prefix0Map.keys) {
            if (token.indexOf(k) == 0) {
                prefix0 = Localizer.localize(prefix0Map[k] as String)
                token = token.substring(k.length).trim { it <= ' ' }
                break
            }
        }
        var prefix: String? = null
        for (k in prefixMap.keys) {
            if (token.indexOf(k) == 0) {
                prefix = Localizer.localize(prefixMap[k] as String)
                token = token.substring(k.length).trim { it <= ' ' }
                break
            }
        }
        var descriptor: String? = null
        // The descriptor counts only at the very end: for "Rain In Vicinity" (length 16), i is 5,
        // which equals 16 minus 11, so the token becomes "Rain".
        var i = token.lastIndexOf(ourLastDescriptor)
        if (i == token.length - ourLastDescriptor.length && i != -1) {
            descriptor = Localizer.localize(ourLastDescriptorKey)
            token = token.substring(0, i).trim { it <= ' ' }
        }
        var postfix: String? = null
        // Kept whole so it matches its own phenomMap entry instead of splitting into "Snow" plus a
        // "Showers" postfix.
        if ("Snow Showers" == token) {
            // Snow Showers is a permanent phenom
        } else {
            for (k in postfixMap.keys) {
                i = token.lastIndexOf(k)
                // The i != 0 check keeps a bare "Showers" or "Drizzle" as the phenomenon; for
                // "Rain Showers", i is 5, which equals 12 minus 7, leaving "Rain" with postfix
                // "Shower".
                if (i == token.length - k.length && i != -1 && i != 0) {
                    postfix = Localizer.localize(postfixMap[k] as String)
                    token = token.substring(0, i).trim { it <= ' ' }
                    break
                }
            }
        }
        var phenom = phenomMap[token]
        if (phenom != null) phenom = Localizer.localize(phenom)
        if (phenom == null) phenom = token
        // Order is intensity, qualifier, phenomenon, postfix, descriptor, for example "Light Rain
        // Showers In Vicinity" becomes the localized "Light Rain Shower In Vicinity".
        var localToken = ""
        if (prefix0 != null) localToken += "$prefix0 "
        if (prefix != null) localToken += "$prefix "
        localToken += phenom
        if (postfix != null) localToken += " $postfix"
        if (descriptor != null) localToken += " $descriptor"
        return localToken
    }

}
