/*
 * Holds one global static switch, enabled, which is false until some code sets it.
 */
package rs.lib.mp.pixi;

public abstract class PixiFlags {
    public static boolean enabled;
}
