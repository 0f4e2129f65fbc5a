/*
 * Stand-in for Google Mobile Ads' RewardedVideoAd (Play services can't be had here): the calls
 * the app makes. The behaviour (no network, callbacks made at once) is described in MobileAds.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);
}
