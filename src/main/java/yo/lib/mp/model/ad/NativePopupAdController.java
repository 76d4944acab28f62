/*
 * Base for popup ad controllers, whose no-argument openDialog forwards to the abstract callback
 * variant with a null callback.
 */
package yo.lib.mp.model.ad;

import kotlin.jvm.functions.Function0;

public abstract class NativePopupAdController {
    public final void openDialog() {
        openDialog((Function0) null);
    }

    public abstract void openDialog(Function0 callback);

    public abstract void dispose();
}
