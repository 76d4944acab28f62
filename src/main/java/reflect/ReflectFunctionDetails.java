/*
 * Adds Kotlin modifier queries (external, infix, inline, operator, suspend) to a reflected
 * function.
 */
package reflect;

import kotlin.Function;

public interface ReflectFunctionDetails extends ReflectFunction, Function {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
