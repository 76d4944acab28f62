/*
 * A GL page titled with the translated "Preview". It switches the landscape nest to mode "none"
 * while the page runs and back to "info" with a refresh when it finishes.
 */
package yo.lib.mp.window.edit;

import i18n.Localizer;

public final class PreviewPage extends GlPage {
    public PreviewPage() {
        super(Localizer.translate("Preview"));
    }

    @Override
    protected void doGlFinish() {
        getLandscapeNest().setMode("info");
        // The refresh follows the mode change so the nest redraws in "info" mode.
        getLandscapeNest().refresh();
    }

    @Override
    protected void doGlStart() {
        super.doGlStart();
        getLandscapeNest().setMode("none");
    }

    @Override
    protected void doLayout() {
    }
}
