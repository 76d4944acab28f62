/*
 * Exposes a private static flag that this class never assigns, so it reads as false.
 */
package util.flags;

public abstract class FlagHolder {
	private static boolean enabled;

	public static final boolean isEnabled() {
		return enabled;
	}
}
