// Stand-in for Google Mobile Ads: the one reward a rewarded ad hands out.
package com.google.android.gms.ads.rewarded;

/**
 * This carries no amount or type, unlike the real reward item.
 */
public class RewardItem {
}
