/*
 * A reflected property read from one receiver; both the property and its getter are one-argument
 * functions.
 */
package reflect;

import kotlin.jvm.functions.Function1;

public interface ReflectProperty1 extends ReflectElement, Function1 {
    Getter getter();

    Object get(Object obj);

    public interface Getter extends ReflectFunctionDetails, Function1 {
    }
}
