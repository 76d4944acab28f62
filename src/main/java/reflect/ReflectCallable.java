package reflect;

/**
 * A function or property accessor that reflection can call.
 */
public interface ReflectCallable extends ReflectElement {
}
