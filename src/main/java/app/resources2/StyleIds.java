/*
 * Two style resource ids, held as literal public static ints.
 */
package app.resources2;

public abstract class StyleIds {
    public static int styleId01 = 2131689472;
    public static int styleId02 = 2131689485;
}
