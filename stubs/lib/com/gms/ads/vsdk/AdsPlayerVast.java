/*
 * playHaNaBen ignores all of its arguments and sends no request to any VAST server. If
 * initListener was not called first, it does nothing at all.
 */
package com.gms.ads.vsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdEvent;

/**
 * Stand-in for the ad SDK's VAST player (an ad service is not rebuilt here): it serves no ad and
 * tells the listener so, through onAdError, after each request.
 */
public class AdsPlayerVast {
    public static final String NO_AD = "no ad available";

    private OnPlayerEventChangeListener listener;

    public void initListener(View adsView, Activity activity, String vastUrl, String vastVersion,
                             String packageName, View placeholder, OnPlayerEventChangeListener listener) {
        this.listener = listener;
    }

    public void playHaNaBen(boolean live, String publisherId, String channelId, boolean muted, String title,
                            String description, String contentType, String quality, String player, String store) {
        if (listener != null) {
            final OnPlayerEventChangeListener target = listener;
            new Handler(Looper.getMainLooper()).post(() -> target.onAdError(NO_AD));
        }
    }

    public interface OnPlayerEventChangeListener {
        void onAdsApiCall(String s);

        void onAdsStatusChanged(String s);

        void onAdsLoadedJson(String s);

        void onAdLoaded();

        void onAdPreLoaded();

        void onNaBenCompletion();

        void onAdCompletion();

        void onAdError(String s);

        void onAdType(AdEvent event);

        void onAdBufferingOrProgress(boolean buffering);

        void pauseLivePlayer(boolean isPaused);
    }
}
