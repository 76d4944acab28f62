package host

import androidx.fragment.app.FragmentActivity
import rs.lib.mp.thread.ThreadController

/**
 * The activity a view model works for, with the thread its results are handed to.
 */
class ActivityHost(val activity: FragmentActivity, val scheduler: ThreadController)
