package res

object Drawables {
    @JvmField
    val errorImage = androidx.leanback.R.drawable.lb_ic_sad_cloud

    /** The About step's icon: the app's own. */
    @JvmField
    val aboutIcon = yo.app.R.drawable.ic_yowindow_circle_icon

    /** No icon: a provider row without loaded weather shows none. */
    const val noWeatherIcon = 0
}
