/*
 * Maps a location search item type to the drawable resource id of its icon, taking ids from two
 * resource holders; the public getter only delegates to the private switch.
 */
package app.search;

import common.CommonDrawableIds;

import kotlin.NoWhenBranchMatchedException;

import app.resources.DrawableIds;

import yo.location.ui.mp.search.LocationSearchItem;

public abstract class SearchIconsKt {
    public static final int getSearchIconRes(LocationSearchItem.ItemType itemType) {
        return resolveSearchIconRes(itemType);
    }

    private static final int resolveSearchIconRes(LocationSearchItem.ItemType itemType) {
        return switch (itemType) {
            // NONE yields 0, which is not a valid Android resource id, so callers can treat it as
            // "no icon".
            case NONE -> 0;
            case TARGET -> CommonDrawableIds.targetIcon;
            case GEO_LOCATION -> DrawableIds.geoLocationIcon;
            case FAVORITE -> DrawableIds.favoriteIcon;
            case RECENT -> CommonDrawableIds.recentIcon;
            case AIRPORT -> CommonDrawableIds.airportIcon;
            case DRAG_HANDLE -> DrawableIds.dragHandleIcon;
            // Reached only by constants not listed above; a null itemType throws
            // NullPointerException at the switch instead.
            default -> throw new NoWhenBranchMatchedException();
        };
    }
}
