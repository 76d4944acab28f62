/*
 * Maps a numbered icon id to the app's delete drawable resource.
 */
package uikit;

import yo.app.R;

public abstract class IconIds {
    public static int iconId01 = R.drawable.ic_delete;
}
