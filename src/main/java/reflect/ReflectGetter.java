/*
 * A reflected element that is also a zero-argument function returning its value.
 */
package reflect;

import kotlin.jvm.functions.Function0;

public interface ReflectGetter extends ReflectElement, Function0 {
    Object get();
}
