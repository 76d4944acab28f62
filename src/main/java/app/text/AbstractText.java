/*
 * Package-private abstract subtype of TextBase that adds no members.
 */
package app.text;

abstract class AbstractText extends TextBase {

}
