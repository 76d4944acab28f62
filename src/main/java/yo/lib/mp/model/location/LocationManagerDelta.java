/*
 * Holds five boolean flags, all false on construction, with a getter and setter for each, and
 * prints them as one multi-line string. A caller sets the flags for the parts it marks (all, home,
 * last geo location, recents, selection) and a reader checks them through the getters.
 */
package yo.lib.mp.model.location;

import app.text.StringUtils;

public final class LocationManagerDelta {
    private boolean all;
    private boolean home;
    private boolean lastGeoLocation;
    private boolean recents;
    private boolean selection;

    public final boolean getAll() {
        return this.all;
    }

    public final boolean getHome() {
        return this.home;
    }

    public final boolean getLastGeoLocation() {
        return this.lastGeoLocation;
    }

    public final boolean getRecents() {
        return this.recents;
    }

    public final boolean getSelection() {
        return this.selection;
    }

    public final void setAll(boolean all) {
        this.all = all;
    }

    public final void setHome(boolean home) {
        this.home = home;
    }

    public final void setLastGeoLocation(boolean lastGeoLocation) {
        this.lastGeoLocation = lastGeoLocation;
    }

    public final void setRecents(boolean recents) {
        this.recents = recents;
    }

    public final void setSelection(boolean selection) {
        this.selection = selection;
    }

    @Override
    public String toString() {
        // Each flag sits on its own line, and the text goes through StringUtils.trimIndent before
        // it is returned.
        return StringUtils.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            recents=" + this.recents + "\n            ");
    }
}
