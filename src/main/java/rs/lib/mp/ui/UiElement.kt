/*
 * Lets DisposableModel be used under a second name; both are one class.
 */
package rs.lib.mp.ui

typealias UiElement = DisposableModel
