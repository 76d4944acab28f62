package forecast.widget;

import android.widget.RemoteViews;

/**
 * Applies fresh content to a widget's RemoteViews.
 */
public interface WidgetUpdater {
	void updateWidget(RemoteViews views);
}
