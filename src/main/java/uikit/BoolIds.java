package uikit;

import yo.app.R;

public abstract class BoolIds {
    /**
     * Whether popup menus take the app's popup theme.
     */
    public static int useThemedPopup = R.bool.use_themed_popup;
}
