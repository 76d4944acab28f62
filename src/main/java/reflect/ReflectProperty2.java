package reflect;

import functions.Comparator2;

/**
 * Property read with two arguments; the getter is itself a function.
 */
public interface ReflectProperty2 extends ReflectElement, Comparator2 {
    Getter getter();

    Object get(Object obj, Object obj2);

    public interface Getter extends ReflectFunctionDetails, Comparator2 {
    }
}
