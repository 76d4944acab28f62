package yo.lib.mp.model.location

/**
 * Country tables. Location infos name their country by its GeoNames id; the tables below are
 * kept by ISO 3166-1 alpha-2 code.
 */
object LocationConstants {
    @JvmField
    val geonameIdToCountryCode: Map<String, String> = mapOf(
        "3041565" to "AD", "290557" to "AE", "1149361" to "AF", "3576396" to "AG", "783754" to "AL",
        "174982" to "AM", "3351879" to "AO", "3865483" to "AR", "2782113" to "AT", "2077456" to "AU",
        "587116" to "AZ", "3277605" to "BA", "3374084" to "BB", "1210997" to "BD", "2802361" to "BE",
        "732800" to "BG", "290291" to "BH", "3573345" to "BM", "1820814" to "BN", "3469034" to "BR",
        "3572887" to "BS", "1252634" to "BT", "933860" to "BW", "630336" to "BY", "6251999" to "CA",
        "2658434" to "CH", "3895114" to "CL", "1814991" to "CN", "3686110" to "CO", "146669" to "CY",
        "3077311" to "CZ", "2921044" to "DE", "2623032" to "DK", "2589581" to "DZ", "453733" to "EE",
        "357994" to "EG", "2510769" to "ES", "660013" to "FI", "2205218" to "FJ", "3017382" to "FR",
        "2635167" to "GB", "614540" to "GE", "3042362" to "GG", "390903" to "GR", "3378535" to "GY",
        "1819730" to "HK", "3202326" to "HR", "719819" to "HU", "1643084" to "ID", "2963597" to "IE",
        "294640" to "IL", "3042225" to "IM", "1269750" to "IN", "99237" to "IQ", "130758" to "IR",
        "2629691" to "IS", "3175395" to "IT", "3042142" to "JE", "3489940" to "JM", "248816" to "JO",
        "1861060" to "JP", "192950" to "KE", "1527747" to "KG", "1835841" to "KR", "285570" to "KW",
        "3580718" to "KY", "1522867" to "KZ", "1227603" to "LK", "932692" to "LS", "597427" to "LT",
        "2960313" to "LU", "458258" to "LV", "2215636" to "LY", "617790" to "MD", "1821275" to "MO",
        "2562770" to "MT", "934292" to "MU", "1282028" to "MV", "927384" to "MW", "3996063" to "MX",
        "1733045" to "MY", "1036973" to "MZ", "3355338" to "NA", "2750405" to "NL", "3144096" to "NO",
        "1282988" to "NP", "2186224" to "NZ", "286963" to "OM", "1168579" to "PK", "798544" to "PL",
        "2264397" to "PT", "289688" to "QA", "798549" to "RO", "6290252" to "RS", "2017370" to "RU",
        "102358" to "SA", "366755" to "SD", "2661886" to "SE", "1880251" to "SG", "3190538" to "SI",
        "3057568" to "SK", "3382998" to "SR", "163843" to "SY", "934841" to "SZ", "1605651" to "TH",
        "1220409" to "TJ", "1218197" to "TM", "298795" to "TR", "3573591" to "TT", "149590" to "TZ",
        "690791" to "UA", "226074" to "UG", "6252001" to "US", "1512440" to "UZ", "69543" to "YE",
        "953987" to "ZA", "895949" to "ZM", "878675" to "ZW",
    )

    /**
     * Countries that drive on the left.
     */
    private val leftHandTrafficCodes = setOf(
        "AG", "AU", "BB", "BD", "BM", "BN", "BS", "BT", "BW", "CY", "FJ", "GB", "GG", "GY", "HK",
        "ID", "IE", "IM", "IN", "JE", "JM", "JP", "KE", "KY", "LK", "LS", "MO", "MT", "MU", "MV",
        "MW", "MY", "MZ", "NA", "NP", "NZ", "PK", "SG", "SR", "SZ", "TH", "TT", "TZ", "UG", "ZA",
        "ZM", "ZW",
    )

    /**
     * Countries whose weekend is Friday and Saturday.
     */
    private val friSatWeekendCodes = setOf(
        "BD", "BH", "DZ", "EG", "IL", "IQ", "JO", "KW", "LY", "MV", "OM", "QA", "SA", "SD", "SY",
        "YE",
    )

    /**
     * Countries that the Foreca radar covers.
     */
    private val forecaRadarCodes = setOf(
        "AT", "BE", "BG", "CH", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU",
        "IE", "IS", "IT", "LT", "LU", "LV", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK",
    )

    internal fun geonameIdsOf(codes: Set<String>): List<String> =
        geonameIdToCountryCode.filterValues { it in codes }.keys.toList()

    @JvmStatic
    fun isForecaRadarCountry(countryId: String?): Boolean =
        geonameIdToCountryCode[countryId] in forecaRadarCodes

    internal val leftHandTrafficGeonameIds: Array<String>
        get() = geonameIdsOf(leftHandTrafficCodes).toTypedArray()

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
