package rs.lib.mp.event;

/**
 * Callback that receives one value per event.
 */
public interface ObjectEventListener<T> {
    public void onEvent(T value);
}
