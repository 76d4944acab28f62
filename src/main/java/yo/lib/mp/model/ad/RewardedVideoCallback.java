/*
 * Function mapping an ad provider to its id; a null argument throws NullPointerException and a
 * non-provider throws ClassCastException.
 */
package yo.lib.mp.model.ad;

import java.util.Objects;

import ads.network.AdProvider;

import kotlin.jvm.functions.Function1;

public final class RewardedVideoCallback implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        Objects.requireNonNull(obj);
        return ((AdProvider) obj).getId();
    }
}
