/*
 * An element that reflection knows by its name.
 */
package reflect;

public interface ReflectNamed {
    String getName();
}
