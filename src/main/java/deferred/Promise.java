/*
 * Contract for a value that arrives later: register a callback for it or fetch it with get.
 */
package deferred;

public interface Promise {
    void addCallback(Callback2 callback);

    Object get();
}
