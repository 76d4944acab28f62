/*
 * Holds drawable resource ids as mutable public static ints: three read from the generated R class
 * and six assigned literal numbers in a static initializer on first use.
 */
package app.resources;

import yo.app.R;

public abstract class DrawableIds {
	public static int drawableIdA;
	public static int drawableIdB;
	public static int drawableIdC;
	public static int drawableIdD;
	public static int drawableIdE;
	public static int drawableIdF;
	public static int geoLocationIcon = R.drawable.ic_geo_location;
	public static int favoriteIcon = R.drawable.ic_favorite;
	public static int dragHandleIcon = R.drawable.ic_drag_handle;

	static {
		drawableIdA = 2131230964;
		drawableIdB = 2131230965;
		drawableIdC = 2131230999;
		drawableIdD = 2131231004;
		drawableIdE = 2131231057;
		drawableIdF = 2131231058;
	}
}
