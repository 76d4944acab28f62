/*
 * A named, callable member, with a test whether a given object matches it.
 */
package reflect;

public interface ReflectMember extends ReflectNamed, ReflectCallable {
    String getName();

    boolean matches(Object obj);
}
