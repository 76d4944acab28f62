/*
 * Describes a function seen through reflection: it can be called with positional or mapped
 * arguments, and its parameters, return type, type parameters, visibility and modifiers can be
 * read.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface ReflectFunction extends ReflectCallable {
    Object call(Object... args);

    Object callBy(Map args);

    List getParameters();

    ReflectType getReturnType();

    List getTypeParameters();

    ReflectVisibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
