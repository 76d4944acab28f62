package reflect;

import functions.Callback2;

/**
 * Reflected element whose value is read through get().
 */
public interface ReflectGetter extends ReflectElement, Callback2 {
    Object get();
}
