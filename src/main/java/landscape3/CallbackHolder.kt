/*
 * Holds a replaceable no-argument callback that does nothing until it is assigned.
 */
package landscape3

class CallbackHolder {
    var callback: () -> Unit = {}
}
