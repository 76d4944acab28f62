/*
 * A reflected property read from two receivers; both the property and its getter are two-argument
 * functions.
 */
package reflect;

import kotlin.jvm.functions.Function2;

public interface ReflectProperty2 extends ReflectElement, Function2 {
    Getter getter();

    Object get(Object obj, Object obj2);

    public interface Getter extends ReflectFunctionDetails, Function2 {
    }
}
