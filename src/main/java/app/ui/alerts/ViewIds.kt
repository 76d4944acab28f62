/*
 * Gathers the view ids of the weather settings and alert layouts as plain vals, each read once
 * from the generated R.id class when the object is first used, so screens can name views without
 * reaching for R directly.
 */
package app.ui.alerts

import yo.app.R

/**
 * The views that the weather settings and alert screens find in their layouts.
 */
object ViewIds {
    val activeIndicator = R.id.activeIndicator
    val add_station_link = R.id.add_station_link
    val alertIcon = R.id.alertIcon
    val button = R.id.button
    val condition_icon = R.id.condition_icon
    val description = R.id.description
    val details = R.id.details
    val divider = R.id.divider
    val gidrometSection = R.id.gidrometSection
    val header_title = R.id.header_title
    val icon = R.id.icon
    val instruction = R.id.instruction
    val providerLogo = R.id.providerLogo
    val providerName = R.id.providerName
    val providerUrl = R.id.providerUrl
    /**
     * radioButton and radio_button read two different R.id entries, so a layout that uses one name
     * is not found by the other.
     */
    val radioButton = R.id.radioButton
    val radio_button = R.id.radio_button
    val recyclerView = R.id.recyclerView
    val selector = R.id.selector
    val separator = R.id.separator
    val sourceTitle = R.id.sourceTitle
    val stationIcon = R.id.stationIcon
    val stationName = R.id.stationName
    val station_title = R.id.station_title
    val subtitle = R.id.subtitle
    val text = R.id.text
    val title = R.id.title
    val toolbar = R.id.toolbar
    val warning = R.id.warning
}
