/*
 * Holds view ids as mutable public static ints for lookups elsewhere. Two come from the generated
 * R class, the picker and properties containers, while the other fifty-seven are literal numbers
 * given inline. All are set in declaration order when the class first initializes, and since none
 * are final, any code can overwrite them afterwards.
 */
package app.resources;

import yo.app.R;

public abstract class ViewIds {
	public static int locationPickerContainer = R.id.location_picker_container;
	/**
	 * These literal values are plain constants and do not follow the generated R class the way the
	 * two container fields do.
	 */
	public static int idLowerA = 2131361869;
	public static int idLowerB0 = 2131363006;
	public static int idLowerA0 = 2131362989;
	public static int idLowerC0 = 2131363011;
	public static int idLowerD0 = 2131363012;
	public static int idLowerE0 = 2131363024;
	public static int idLowerB = 2131361876;
	public static int idLowerC = 2131361896;
	public static int idLowerD = 2131361897;
	public static int idLowerE = 2131361928;
	public static int idLowerF = 2131362007;
	public static int idLowerG = 2131362008;
	public static int idLowerH = 2131362015;
	public static int idLowerI = 2131362103;
	public static int idLowerJ = 2131362173;
	public static int idLowerK = 2131362187;
	public static int idLowerL = 2131362189;
	public static int idLowerM = 2131362229;
	public static int idLowerN = 2131362231;
	public static int idLowerO = 2131362236;
	public static int idLowerP = 2131362286;
	public static int idLowerQ = 2131362287;
	public static int idLowerR = 2131362291;
	public static int idLowerS = 2131362300;
	public static int idLowerT = 2131362316;
	public static int idLowerU = 2131362324;
	public static int idLowerV = 2131362365;
	public static int idLowerW = 2131362369;
	public static int idLowerX = 2131362371;
	public static int idLowerY = 2131362433;
	public static int idLowerZ = 2131362440;
	public static int idUpperA = 2131362441;
	public static int idUpperB = 2131362442;
	public static int idUpperC = 2131362471;
	public static int idUpperD = 2131362511;
	public static int idUpperE = 2131362551;
	public static int idUpperF = 2131362573;
	public static int idUpperG = 2131362611;
	public static int idUpperH = 2131362662;
	public static int idUpperI = 2131362664;
	public static int idUpperJ = 2131362668;
	public static int idUpperK = 2131362671;
	public static int idUpperL = 2131362698;
	public static int idUpperM = 2131362755;
	public static int idUpperN = 2131362757;
	public static int idUpperO = 2131362758;
	public static int idUpperP = 2131362780;
	public static int idUpperQ = 2131362840;
	public static int idUpperR = 2131362841;
	public static int idUpperS = 2131362842;
	public static int idUpperT = 2131362866;
	public static int idUpperU = 2131362902;
	public static int idUpperV = 2131362908;
	public static int idUpperW = 2131362914;
	public static int idUpperX = 2131362925;
	public static int idUpperY = 2131362987;
	public static int idUpperZ = 2131362988;
	/**
	 * Initialized last, after every literal field, because field initializers run in the order
	 * they appear.
	 */
	public static int locationPropertiesContainer = R.id.location_properties_container;
}
