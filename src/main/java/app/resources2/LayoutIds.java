package app.resources2;

import yo.app.R;

/**
 * Three literal resource ids, plus coverHeight, which reads the dimension id R.dimen.cover_height.
 */
public abstract class LayoutIds {
    public static int layoutId01 = 2131165334;
    public static int layoutId02 = 2131165485;
    public static int layoutId03 = 2131166422;
    public static int coverHeight = R.dimen.cover_height;
}
