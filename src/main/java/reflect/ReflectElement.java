package reflect;

/**
 * An element of a program that reflection describes.
 */
public interface ReflectElement {
}
