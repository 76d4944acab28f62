/*
 * One dimension resource id, held as a literal public static int.
 */
package app.resources2;

public abstract class DimenIds {
    public static int dimenId01 = 2132018544;
}
