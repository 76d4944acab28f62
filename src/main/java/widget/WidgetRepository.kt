package widget

import yo.lib.mp.model.YoModel
import yo.widget.WidgetRepository

private var repository: WidgetRepository? = null

/**
 * The home-screen widgets the user placed, kept as the "widget" section of the options; made and
 * added to the options on first use.
 */
fun getWidgetRepository(): WidgetRepository {
    val existing = repository
    if (existing != null) return existing
    val created = WidgetRepository()
    YoModel.options.addChild(created)
    repository = created
    return created
}
