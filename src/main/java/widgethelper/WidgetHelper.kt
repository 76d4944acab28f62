package widgethelper

import android.content.Context

/**
 * The widget's context, held for its views.
 */
class WidgetHelper(val context: Context)
