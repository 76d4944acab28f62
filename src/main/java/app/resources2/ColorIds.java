/*
 * One color resource id, held as a literal public static int.
 */
package app.resources2;

public abstract class ColorIds {
    public static int colorId01 = 2131100574;
}
