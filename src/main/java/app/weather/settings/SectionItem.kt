package app.weather.settings

/**
 * A settings row that opens a section; [id] tells the rows apart, tinted rows ask for attention.
 */
class SectionItem(var shown: Boolean, var id: Int = -1, var title: String? = null) {
    var summary: String? = null
    var tinted = false
}
