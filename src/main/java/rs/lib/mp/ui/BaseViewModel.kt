/*
 * Gives ViewModel a second name; both names stand for one class.
 */
package rs.lib.mp.ui

typealias BaseViewModel = ViewModel
