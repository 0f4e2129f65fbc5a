/*
 * Stand-in for Google Mobile Ads' MobileAds (Play services can't be had here). No network:
 * initialize does nothing, and getRewardedVideoAdInstance gives a new rewarded video ad that
 * acts at once, on the calling thread:
 *   loadAd   -> the ad is loaded; listener.onRewardedVideoAdLoaded().
 *   show     -> if loaded: it is no longer loaded; listener.onRewardedVideoAdOpened(),
 *               onRewardedVideoStarted(), onRewardedVideoCompleted(), onRewarded(item: type
 *               "coins", amount 1), onRewardedVideoAdClosed(). If not loaded: nothing.
 *   pause / resume -> nothing.
 *   destroy  -> forgets the listener and the loaded ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd();
    }

    private static final class StandInRewardedVideoAd implements RewardedVideoAd {

        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            RewardedVideoAdListener l = listener;
            if (l == null) {
                return;
            }
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
            l.onRewardedVideoCompleted();
            l.onRewarded(new StandInRewardItem("coins", 1));
            l.onRewardedVideoAdClosed();
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void resume(Context context) {
        }

        @Override
        public void destroy(Context context) {
            listener = null;
            loaded = false;
        }
    }

    private static final class StandInRewardItem implements RewardItem {

        private final String type;
        private final int amount;

        StandInRewardItem(String type, int amount) {
            this.type = type;
            this.amount = amount;
        }

        @Override
        public String toString() {
            return "RewardItem(" + type + ", " + amount + ")";
        }
    }
}
