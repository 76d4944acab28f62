// Stand-in for an ad network SDK's native ad; the stand-in network never delivers one.
package ads

class NativeAd {
    fun destroy() {
    }
}
