package app.locale

import yo.app.R

/**
 * The raw resources that hold each locale's strings, by locale code.
 */
object LocaleResourceIds {
    val ids: Map<String, Int> = mapOf("en" to R.raw.locale_en)
}
