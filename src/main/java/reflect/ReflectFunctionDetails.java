package reflect;

import lang.FunctionType;

/**
 * Function reflection plus its declaration modifiers such as infix, inline and suspend.
 */
public interface ReflectFunctionDetails extends ReflectFunction, FunctionType {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
