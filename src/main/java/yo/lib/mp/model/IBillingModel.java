/*
 * Contract for billing state: subscription and people-unlock flags, an introductory-trial flag,
 * and a replaceable signal for subscription changes.
 */
package yo.lib.mp.model;

import rs.lib.mp.event.Signal;

public interface IBillingModel {
    boolean getHasUserTriedIntroductorySubscription();

    Signal getOnSubscriptionChange();

    boolean isUnlimitedSubscribed();

    boolean isUnlockedForPeople();

    void setHasUserTriedIntroductorySubscription(boolean value);

    void setOnSubscriptionChange(Signal signal);

    void setUnlimitedSubscribed(boolean value);

    void setUnlockedForPeople(boolean value);
}
