/*
 * Immutable pair of timed values, a start point and an end point, where getValueRange returns
 * their absolute difference regardless of direction.
 */
package app.valrefen;

public final class ValueInterval {
	private final long endTime;
	private final float endValue;
	private final long startTime;
	private final float startValue;

	public ValueInterval(long startTime, float startValue, long endTime, float endValue) {
		super();
		this.startTime = startTime;
		this.startValue = startValue;
		this.endTime = endTime;
		this.endValue = endValue;
	}

	public final long getEndTime() {
		return this.endTime;
	}

	public final float getEndValue() {
		return this.endValue;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final float getStartValue() {
		return this.startValue;
	}

	/**
	 * Start 10 and end 4 give 6, as do start 4 and end 10.
	 */
	public final float getValueRange() {
		return Math.abs(this.startValue - this.endValue);
	}
}
