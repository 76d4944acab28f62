// Stand-in for an ad network SDK's banner size.
package advertising

data class AdSize(val width: Int, val height: Int) {
    companion object {
        const val BANNER_HEIGHT = 50
    }
}
