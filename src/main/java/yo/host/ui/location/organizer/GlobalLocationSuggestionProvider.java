/*
 * Location suggestion provider that gives no cursor at all when DeviceProfile.isTv is set, and on
 * any other device answers each query exactly as LocationSuggestionProvider does.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import core.DeviceProfile;
import app.log.Logger;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Logger.d("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTv);
        if(DeviceProfile.isTv) {
        	return null;
        }
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

}
