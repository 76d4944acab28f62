package responsive

import android.util.SizeF
import android.widget.RemoteViews

/** Joins per-size widget layouts into one RemoteViews the launcher picks from by size. */
object RemoteViewsMerger {
    @JvmStatic
    fun merge(views: Map<SizeF, RemoteViews?>): RemoteViews =
        RemoteViews(views.mapNotNull { (size, view) -> view?.let { size to it } }.toMap())
}
