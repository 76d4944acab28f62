package yo.lib.mp.model.ad;

import androidx.appcompat.app.f0_2;

import kotlin.jvm.functions.Function1;

public final class BannerAdCallback implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        f0_2.a(obj);
        // The argument is passed to f0_2.a, and the provider id is then looked up with null.
        return BannerController.providerIdOf(null);
    }
}
