/*
 * Declares the contract for a downloader of location info: start a download for a LocationData,
 * optionally forced, cancel it, dispose it, and report whether a location is pending.
 */
package yo.lib.mp.model.location;

import geo.LocationData;

public abstract class GeoLocationInfoDownloader {
   public abstract void cancel();

   public abstract void dispose();

   public abstract void download(LocationData locationData, boolean force);

   public abstract LocationData getPendingLocation();

   public abstract boolean isPending();
}
