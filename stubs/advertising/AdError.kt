// Stand-in for an ad network SDK's load error.
package advertising

class AdError {
    var code = 0
}
