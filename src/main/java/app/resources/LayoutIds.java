/*
 * Holds layout resource ids as mutable public static ints: two read from R and nine set to literal
 * numbers in a static initializer, which runs in textual order between the two R-based field
 * initializers.
 */
package app.resources;

import yo.app.R;

public abstract class LayoutIds {
	public static int locationPickerActivity = R.layout.location_picker_activity;

	public static int layoutIdA;
	public static int layoutIdB;
	public static int layoutIdC;
	public static int layoutIdD;
	public static int layoutIdE;
	public static int layoutIdF;
	public static int layoutIdG;
	public static int layoutIdH;
	public static int layoutIdI;
	
	static {
		layoutIdA = 2131558661;
		layoutIdB = 2131558662;
		layoutIdC = 2131558663;
		layoutIdD = 2131558665;
		layoutIdE = 2131558666;
		layoutIdF = 2131558667;
		layoutIdG = 2131558668;
		layoutIdH = 2131558671;
		layoutIdI = 2131558870;
	}

	public static int locationPropertiesActivity = R.layout.location_properties_activity;
}
