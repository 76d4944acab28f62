package forecast.widget;

import android.widget.RemoteViews;

/**
 * Applies fresh content to a widget's RemoteViews.
 */
public interface WidgetUpdater {
	void updateWidget(RemoteViews views);

	/** Told each time a view has built its RemoteViews, before they are shown. */
	void onRemoteViewsCreated(RemoteViews views);

	/** Redraws the widget unless it is refreshing. */
	void refreshIfVisible();

	void onEnterBackground();

	void onEnterForeground();
}
