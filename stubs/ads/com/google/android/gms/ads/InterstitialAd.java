/*
 * Stand-in for the ads SDK's InterstitialAd (play-services-ads is not served): never loaded, so
 * show() is never reached; each loadAd reports a failed load to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd implements AdLoader.ListenerSource {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        AdLoader.failLater(this);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
