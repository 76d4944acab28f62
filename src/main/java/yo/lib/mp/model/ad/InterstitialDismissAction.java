/*
 * No-argument callback that calls load() on the stored owner each time it is invoked and returns
 * null.
 */
package yo.lib.mp.model.ad;

import kotlin.jvm.functions.Function0;

public final class InterstitialDismissAction implements Function0 {
    public final InterstitialOwner owner;

    public InterstitialDismissAction(InterstitialOwner interstitialOwner) {
        this.owner = interstitialOwner;
    }

    @Override
    public final Object invoke() {
        this.owner.load();
        return null;
    }
}
