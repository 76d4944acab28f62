/*
 * Holds two process-wide Advertising references, a general one and a primary one, in static fields
 * with plain getters and setters. The accessors use no synchronization, and each field keeps
 * whatever the last setter stored.
 */
package yo.lib.mp.model.ad;

import ads.network.Advertising;

public final class YoAdvertisingAccess {
    public static final YoAdvertisingAccess INSTANCE = new YoAdvertisingAccess();
    private static Advertising advertising;
    /**
     * Set independently of advertising, since nothing here links the two fields.
     */
    private static Advertising primaryAdvertising;

    /**
     * The ad networks the app hands in at start; null until then.
     */
    public static final Advertising getAdvertising() {
        return advertising;
    }

    public static final void setAdvertising(Advertising value) {
        advertising = value;
    }

    public static final Advertising getPrimaryAdvertising() {
        return primaryAdvertising;
    }

    public static final void setPrimaryAdvertising(Advertising value) {
        primaryAdvertising = value;
    }

    private YoAdvertisingAccess() {
    }
}
