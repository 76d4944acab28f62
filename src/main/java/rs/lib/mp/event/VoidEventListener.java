/*
 * Callback for events that carry no value, the no-argument counterpart of ObjectEventListener.
 */
package rs.lib.mp.event;

public interface VoidEventListener {
    public void onEvent();
}
