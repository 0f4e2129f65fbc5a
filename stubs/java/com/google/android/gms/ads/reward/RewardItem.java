/*
 * Stand-in for Google Mobile Ads' RewardItem (Play services can't be had here). The app
 * ignores the item it is handed, so it has no members here.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
