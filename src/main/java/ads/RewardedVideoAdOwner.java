package ads;

import android.app.Activity;

import yo.lib.mp.model.YoAdvertising;
import yo.lib.mp.model.ad.RewardedVideoOwner;

public abstract class RewardedVideoAdOwner extends RewardedVideoOwner {
    /**
     * Shows the rewarded video ad.
     * @param context activity context
     */
    public abstract void showRewardedVideo(Activity context);

    protected RewardedVideoAdOwner() {
        super(YoAdvertising.ADMOB_LANDSCAPE_REWARDED_VIDEO_ID);
    }
}
