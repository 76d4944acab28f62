/*
 * Maps GeoNames country ids to lower-case two-letter codes, keeps each country property as a set
 * of codes, and translates those sets back to GeoNames ids through the same map.
 * isForecaRadarCountry turns an id into its code and tests the code against the radar set. The two
 * top-level values export the left-hand traffic and Friday–Saturday weekend sets as id
 * collections, built once when this file's values are first initialized. A code in a set that has
 * no entry among the map's values yields no id.
 */
package yo.lib.mp.model.location

/**
 * Country tables. Location infos name their country by its GeoNames id; the tables below are
 * kept by lower-case ISO 3166-1 alpha-2 code (flag paths and the home country check read it so).
 */
object LocationConstants {
    /**
     * Exposed to Java as a plain static field. Keys are ids as strings, not numbers, so callers
     * must pass the digits without any "gn:" prefix.
     */
    @JvmField
    val geonameIdToCountryCode: Map<String, String> = mapOf(
        "3041565" to "ad", "290557" to "ae", "1149361" to "af", "3576396" to "ag", "783754" to "al",
        "174982" to "am", "3351879" to "ao", "3865483" to "ar", "2782113" to "at", "2077456" to "au",
        "587116" to "az", "3277605" to "ba", "3374084" to "bb", "1210997" to "bd", "2802361" to "be",
        "732800" to "bg", "290291" to "bh", "3573345" to "bm", "1820814" to "bn", "3469034" to "br",
        "3572887" to "bs", "1252634" to "bt", "933860" to "bw", "630336" to "by", "6251999" to "ca",
        "2658434" to "ch", "3895114" to "cl", "1814991" to "cn", "3686110" to "co", "146669" to "cy",
        "3077311" to "cz", "2921044" to "de", "2623032" to "dk", "2589581" to "dz", "453733" to "ee",
        "357994" to "eg", "2510769" to "es", "660013" to "fi", "2205218" to "fj", "3017382" to "fr",
        "2635167" to "gb", "614540" to "ge", "3042362" to "gg", "390903" to "gr", "3378535" to "gy",
        "1819730" to "hk", "3202326" to "hr", "719819" to "hu", "1643084" to "id", "2963597" to "ie",
        "294640" to "il", "3042225" to "im", "1269750" to "in", "99237" to "iq", "130758" to "ir",
        "2629691" to "is", "3175395" to "it", "3042142" to "je", "3489940" to "jm", "248816" to "jo",
        "1861060" to "jp", "192950" to "ke", "1527747" to "kg", "1835841" to "kr", "285570" to "kw",
        "3580718" to "ky", "1522867" to "kz", "1227603" to "lk", "932692" to "ls", "597427" to "lt",
        "2960313" to "lu", "458258" to "lv", "2215636" to "ly", "617790" to "md", "1821275" to "mo",
        "2562770" to "mt", "934292" to "mu", "1282028" to "mv", "927384" to "mw", "3996063" to "mx",
        "1733045" to "my", "1036973" to "mz", "3355338" to "na", "2750405" to "nl", "3144096" to "no",
        "1282988" to "np", "2186224" to "nz", "286963" to "om", "1168579" to "pk", "798544" to "pl",
        "2264397" to "pt", "289688" to "qa", "798549" to "ro", "6290252" to "rs", "2017370" to "ru",
        "102358" to "sa", "366755" to "sd", "2661886" to "se", "1880251" to "sg", "3190538" to "si",
        "3057568" to "sk", "3382998" to "sr", "163843" to "sy", "934841" to "sz", "1605651" to "th",
        "1220409" to "tj", "1218197" to "tm", "298795" to "tr", "3573591" to "tt", "149590" to "tz",
        "690791" to "ua", "226074" to "ug", "6252001" to "us", "1512440" to "uz", "69543" to "ye",
        "953987" to "za", "895949" to "zm", "878675" to "zw",
    )

    /**
     * Countries that drive on the left.
     */
    private val leftHandTrafficCodes = setOf(
        "ag", "au", "bb", "bd", "bm", "bn", "bs", "bt", "bw", "cy", "fj", "gb", "gg", "gy", "hk",
        "id", "ie", "im", "in", "je", "jm", "jp", "ke", "ky", "lk", "ls", "mo", "mt", "mu", "mv",
        "mw", "my", "mz", "na", "np", "nz", "pk", "sg", "sr", "sz", "th", "tt", "tz", "ug", "za",
        "zm", "zw",
    )

    /**
     * Countries whose weekend is Friday and Saturday.
     */
    private val friSatWeekendCodes = setOf(
        "bd", "bh", "dz", "eg", "il", "iq", "jo", "kw", "ly", "mv", "om", "qa", "sa", "sd", "sy",
        "ye",
    )

    /**
     * Countries that the Foreca radar covers.
     */
    private val forecaRadarCodes = setOf(
        "at", "be", "bg", "ch", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "gr", "hr", "hu",
        "ie", "is", "it", "lt", "lu", "lv", "nl", "no", "pl", "pt", "ro", "se", "si", "sk",
    )

    /**
     * Scans every map entry and keeps the keys whose code is in codes, in the map's insertion
     * order; for example, {"gb"} gives ["2635167"].
     */
    internal fun geonameIdsOf(codes: Set<String>): List<String> =
        geonameIdToCountryCode.filterValues { it in codes }.keys.toList()

    /**
     * An unknown or null id looks up as null, and null is never in the set, so the answer is false
     * rather than an exception; for example, "2921044" maps to "de", which is in the set, giving
     * true.
     */
    @JvmStatic
    fun isForecaRadarCountry(countryId: String?): Boolean =
        geonameIdToCountryCode[countryId] in forecaRadarCodes

    /**
     * Builds a fresh array on each read; the top-level LEFT_HAND_TRAFFIC_COUNTRIES reads it once
     * and keeps that array.
     */
    internal val leftHandTrafficGeonameIds: Array<String>
        get() = geonameIdsOf(leftHandTrafficCodes).toTypedArray()

    /**
     * Also rebuilt on each read; toSet keeps the map's order.
     */
    internal val friSatWeekendGeonameIds: Set<String>
        get() = geonameIdsOf(friSatWeekendCodes).toSet()
}

/**
 * GeoNames ids of the countries that drive on the left.
 */
val LEFT_HAND_TRAFFIC_COUNTRIES: Array<String> = LocationConstants.leftHandTrafficGeonameIds

/**
 * GeoNames ids of the countries whose weekend is Friday and Saturday.
 */
val FRI_SAT_WEEKEND_COUNTRIES_SET: Set<String> = LocationConstants.friSatWeekendGeonameIds
