package ui

import android.app.Activity

/**
 * The platform helpers bound to one activity, made by the service factory for each activity.
 */
class ActivityHelper(val activity: Activity)
