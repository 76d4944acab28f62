package app.main

/**
 * Data parsed from a landscape URL, used to open the landscape screen with its reply bottom sheet.
 */
internal class ParsedLandscapeUrl {
    /**
     * Both fields default to empty, not null.
     */
    var landscapeId = ""
    var comment = ""
}
