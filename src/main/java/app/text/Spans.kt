package app.text

import android.text.Spanned

/**
 * The text with the line breaks of its paragraphs, without the trailing ones
 */
fun Spanned.toStringWithNewlines(): String = toString().trimEnd('\n')
