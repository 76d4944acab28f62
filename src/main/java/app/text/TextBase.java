package app.text;

/**
 * The common base of the package's text helpers.
 */
abstract class TextBase {
}
