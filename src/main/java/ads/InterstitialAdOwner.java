/*
 * Abstract owner of an interstitial ad, which each subclass shows from a given activity.
 */
package ads;

import android.app.Activity;

import yo.lib.mp.model.YoAdvertising;
import yo.lib.mp.model.ad.InterstitialOwner;

public abstract class InterstitialAdOwner extends InterstitialOwner {
    /**
     * Shows the interstitial ad.
     * @param context activity context
     */
    public abstract void showInterstitial(Activity context);

    protected InterstitialAdOwner() {
        // Hands YoAdvertising.ADMOB_INTERSTITIAL_ID to the InterstitialOwner constructor.
        super(YoAdvertising.ADMOB_INTERSTITIAL_ID);
    }
}
