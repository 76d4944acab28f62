/*
 * Fixed bounds of a day in hours, 0 and 24, assigned once in a static initializer and exposed
 * through getters.
 */
package util.time;

public abstract class DayHours {
	private static final float endHour;
	private static final float startHour;

	static {
		startHour = 0.0F;
		endHour = 24.0F;
	}

	public static final float getEndHour() {
		return endHour;
	}

	public static final float getStartHour() {
		return startHour;
	}
}
