package res

object Drawables {
    @JvmField
    val errorImage = androidx.leanback.R.drawable.lb_ic_sad_cloud
}
