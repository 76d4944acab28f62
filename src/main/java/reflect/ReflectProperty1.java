package reflect;

import functions.ActionCallback;

/**
 * Property read with one argument; the getter is itself a function.
 */
public interface ReflectProperty1 extends ReflectElement, ActionCallback {
    Getter getter();

    Object get(Object obj);

    public interface Getter extends ReflectFunctionDetails, ActionCallback {
    }
}
