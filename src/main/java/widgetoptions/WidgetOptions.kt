package widgetoptions

/**
 * What the widget settings section shows.
 */
class WidgetOptions {
    /** True when at least one placed widget is alive. */
    var hasWidgets = false
}
