/*
 * Two string resource ids, assigned literal numbers on class initialization.
 */
package app.resources;

public abstract class StringIds {

	public static int stringIdA;
	public static int stringIdB;
	
	static {
		stringIdA = 2131689474;
		stringIdB = 2131689475;		
	}
}
