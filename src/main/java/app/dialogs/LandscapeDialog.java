package app.dialogs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.Signal;
import yo.lib.mp.model.ad.RewardedVideoResult;

/**
 * A dialog about one landscape, open from its creation: its cover, trial days and buttons to
 * unlock it, to watch a rewarded video or to pick another landscape. {@link #onClose} is
 * dispatched when it closes.
 */
public abstract class LandscapeDialog {
    public final Signal onClose = new Signal();
    protected boolean cancellable;
    protected String description;
    protected String coverId;
    protected boolean coverVisible = true;
    protected int trialDaysCounter;
    protected boolean trialDaysVisible = true;
    protected String primaryButtonText;
    protected boolean secondaryButtonVisible;
    protected String secondaryButtonText;
    protected boolean rewardedVideoEnabled;
    protected String rewardedVideoButtonText;
    protected Runnable onPrimaryButtonClick;
    protected Runnable onSecondaryButtonClick;
    protected Runnable onCancel;
    protected Function1<RewardedVideoResult, Unit> onRewardedVideoActionCompleted;

    public void setCancellable(boolean value) {
        cancellable = value;
    }

    public void setDescription(String value) {
        description = value;
    }

    public void setCoverId(String value) {
        coverId = value;
    }

    public void setCoverVisible(boolean value) {
        coverVisible = value;
    }

    public void setTrialDaysCounter(int value) {
        trialDaysCounter = value;
    }

    public void setTrialDaysVisible(boolean value) {
        trialDaysVisible = value;
    }

    public void setPrimaryButtonText(String value) {
        primaryButtonText = value;
    }

    public void setSecondaryButtonVisible(boolean value) {
        secondaryButtonVisible = value;
    }

    public void setSecondaryButtonText(String value) {
        secondaryButtonText = value;
    }

    public void enableRewardedVideo() {
        rewardedVideoEnabled = true;
    }

    public void setRewardedVideoButtonText(String value) {
        rewardedVideoButtonText = value;
    }

    public void setOnPrimaryButtonClick(Runnable callback) {
        onPrimaryButtonClick = callback;
    }

    public void setOnSecondaryButtonClick(Runnable callback) {
        onSecondaryButtonClick = callback;
    }

    public void setOnCancel(Runnable callback) {
        onCancel = callback;
    }

    /**
     * Gets the result of the rewarded video the dialog offered.
     */
    public void setOnRewardedVideoActionCompleted(Function1<RewardedVideoResult, Unit> callback) {
        onRewardedVideoActionCompleted = callback;
    }

    /**
     * Hides the dialog without closing it, or shows it again.
     */
    public abstract void setVisible(boolean value);

    public abstract void close();
}
