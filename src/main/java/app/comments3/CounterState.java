/*
 * Holds a mutable integer count and an enabled flag with plain accessors; any int, including
 * negatives, is stored as given.
 */
package app.comments3;

public final class CounterState {
    private int count;
    private boolean enabled;

    public final int getCount() {
        return this.count;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean z) {
        this.enabled = z;
    }

    public final void setCount(int i) {
        this.count = i;
    }
}
