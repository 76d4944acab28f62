// Stand-in for an ad network SDK's native ad loader.
package ads

class AdLoader
