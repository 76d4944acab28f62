// Stand-in for an ad network SDK's rewarded video ad; the stand-in network never delivers one.
package ads

class RewardedAd
