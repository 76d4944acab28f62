package deferred;

/**
 * Receives the value of a Promise.
 */
public interface Callback2 {
    void accept(Object value);
}
