/*
 * Android drawable resource ids, kept as public static ints that are not final, so any code can
 * reassign them and readers see the current value. drawableId01 to drawableId15 hold literal
 * values, while thumbnailPlaceholder takes its value from the R class.
 */
package app.resources2;

import yo.app.R;

public abstract class DrawableIds {
    public static int drawableId01 = 2131230941;
    public static int drawableId02 = 2131230959;
    public static int drawableId03 = 2131230960;
    public static int drawableId04 = 2131230961;
    public static int drawableId05 = 2131230966;
    public static int drawableId06 = 2131230969;
    public static int drawableId07 = 2131230970;
    public static int drawableId08 = 2131230971;
    public static int drawableId09 = 2131230974;
    public static int drawableId10 = 2131230975;
    public static int drawableId11 = 2131231009;
    public static int drawableId12 = 2131231064;
    public static int drawableId13 = 2131231068;
    public static int drawableId14 = 2131231069;
    public static int drawableId15 = 2131231162;

    public static int thumbnailPlaceholder = R.drawable.thumbnail_placeholder;
}
