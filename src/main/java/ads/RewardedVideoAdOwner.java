package ads;

import android.app.Activity;

import yo.lib.mp.model.ad.RewardedVideoOwner;

public abstract class RewardedVideoAdOwner extends RewardedVideoOwner {
    /**
     * Shows the rewarded video ad.
     * @param context activity context
     */
    public abstract void showRewardedVideo(Activity context);

    protected RewardedVideoAdOwner() {
        // The base owner is given null, and subclasses handle showing the video.
        super(null);
    }
}
