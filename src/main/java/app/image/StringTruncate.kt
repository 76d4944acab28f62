/*
 * Cuts long strings to a prefix and marks the cut.
 */
package app.image

fun String.truncate(): String {
    return this.truncateTo(10)
}

fun String.truncateTo(symbols: Int): String {
    if (this.length <= symbols) return this
    // With 10 symbols, "abcdefghijkl" becomes "abcdefghij ...".
    return substring(0, symbols) + " ..."
}
