/*
 * Builds a station title reading "<localized Weather station>: [simpleId ]name", adding the
 * simpleId only when it is non-null and differs from the name.
 */
package app.ui2

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import i18n.Localizer
import yo.lib.mp.model.location.StationInfo

fun formatStationTitle(stationInfo: StationInfo): CharSequence {
    val sb = SpannableStringBuilder()
    sb.append(stationInfo.name)
    val simpleId = stationInfo.simpleId
    if (simpleId != null && stationInfo.name != simpleId) {
        sb.insert(0, "$simpleId ")
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, simpleId.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // The exclusive bold span starts at offset 0, so this insert shifts it right and it still
    // covers only the simpleId.
    sb.insert(0, "${Localizer.localize("Weather station")}: ")
    return sb
}
