package reflect;

/**
 * The type of a value, as reflection describes it.
 */
public interface ReflectType {
}
