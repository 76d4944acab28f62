/*
 * Tracks which photo landscapes linked to a location have not yet been notified about. Both
 * methods check the calling thread and read the location's cached server info. They resolve each
 * item's short id to a photo landscape id before looking it up in the landscape collection.
 * findLandscapesToNotifyAbout only reads, while markAllLandscapesNotified writes the flag back, so
 * after a mark the find returns nothing for that location.
 */
package yo.lib.mp.model;

import java.util.ArrayList;

import core.Log;
import core.Platform;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.ServerLocationInfo;

public final class LocationLandscapeUtil {
    public static final LocationLandscapeUtil INSTANCE = new LocationLandscapeUtil();

    public static final String[] findLandscapesToNotifyAbout(String locationId) {
        Platform.getThreadController().checkThread();
        if (locationId == null) {
            return new String[0];
        }
        ServerLocationInfo.LandscapeItem[] landscapeItemArrGetLandscapeItems = LocationInfoCache.get(locationId).getServerInfo().getLandscapeItems();
        // A null location id, or an absent or empty item list, yields an empty array rather than
        // null.
        if (landscapeItemArrGetLandscapeItems == null) {
            return new String[0];
        }
        if (landscapeItemArrGetLandscapeItems.length == 0) {
            return new String[0];
        }
        ArrayList arrayList = new ArrayList();
        for (ServerLocationInfo.LandscapeItem landscapeItem : landscapeItemArrGetLandscapeItems) {
            String shortId = landscapeItem.getShortId();
            // An item without a short id aborts the whole call with IllegalStateException.
            if (shortId == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            String landscapePhotoId = LandscapeServer.resolvePhotoLandscapeId(shortId);
            LandscapeInfo it = LandscapeInfoCollection.getOrNull(landscapePhotoId);
            // Short ids are collected, not resolved ids, and landscapes missing from the
            // collection are skipped.
            if (it != null && !it.isNotified()) {
                arrayList.add(shortId);
            }
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    public static final void markAllLandscapesNotified(String locationId) {
        Platform.getThreadController().checkThread();
        if (locationId == null) {
            return;
        }
        ServerLocationInfo.LandscapeItem[] it = LocationInfoCache.get(locationId).getServerInfo().getLandscapeItems();
        if (it == null || it.length == 0) {
            return;
        }
        for (ServerLocationInfo.LandscapeItem landscapeItem : it) {
            String shortId = landscapeItem.getShortId();
            if (shortId == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            String landscapePhotoId = LandscapeServer.resolvePhotoLandscapeId(shortId);
            LandscapeInfo landscapeInfoOrNull = LandscapeInfoCollection.getOrNull(landscapePhotoId);
            if (landscapeInfoOrNull != null && !landscapeInfoOrNull.isNotified()) {
                landscapeInfoOrNull.setNotified(true);
                Log.info(landscapePhotoId + " isNotified=true");
                // Each changed info is applied on its own, then the collection is applied once
                // after the loop, even when nothing changed.
                landscapeInfoOrNull.apply();
            }
        }
        LandscapeInfoCollection.apply();
    }

    private LocationLandscapeUtil() {
    }
}
