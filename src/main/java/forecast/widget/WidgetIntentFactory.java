/*
 * Same signature as NotificationIntentFactory, kept as a separate type for widget intents.
 */
package forecast.widget;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

public interface WidgetIntentFactory {
	PendingIntent createIntent(int requestCode, boolean flag, LocationInfo locationInfo, long timestamp);
}
