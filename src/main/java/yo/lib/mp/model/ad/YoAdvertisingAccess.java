package yo.lib.mp.model.ad;

import ads.network.Advertising;

public final class YoAdvertisingAccess {
    public static final YoAdvertisingAccess INSTANCE = new YoAdvertisingAccess();
    private static Advertising advertising;
    private static Advertising primaryAdvertising;

    /**
     * Always returns null and the setters ignore their value, so advertising is never available
     * through this class.
     */
    public static final Advertising getAdvertising() {
        return null;
    }

    public static final void setAdvertising(Advertising value) {
    }

    public static final Advertising getPrimaryAdvertising() {
        return null;
    }

    public static final void setPrimaryAdvertising(Advertising value) {
    }

    private YoAdvertisingAccess() {
    }
}
