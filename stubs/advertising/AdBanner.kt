// Stand-in for an ad network SDK's banner view; the stand-in network never fills one.
package advertising

class AdBanner
