/*
 * Styleable ids of the PropertyView attributes.
 */
package common

import yo.app.R

object CommonStyleable {
    val property_attrs: IntArray = R.styleable.PropertyView
    val property_summary_visible = R.styleable.PropertyView_summaryVisible
    /**
     * Switches reuse the property view's summaryVisible attribute.
     */
    val switch_summary_visible = R.styleable.PropertyView_summaryVisible
}
