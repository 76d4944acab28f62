// Stand-in for an ad network SDK's ad unit (block id).
package adunit

class AdUnit(val id: String)
