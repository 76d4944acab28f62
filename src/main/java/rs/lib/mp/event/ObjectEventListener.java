package rs.lib.mp.event;

/**
 * Callback that receives one untyped value per event.
 */
public interface ObjectEventListener {
    public void onEvent(Object value);
}
