// Stand-in for the ad service's interstitial: it serves no ad; show() shows a loaded one by reporting
// back at once through the listener's onAdClosed(), as a real ad does when it is closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private AdRequest loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // no ad is served, so no unit is asked for
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Only keeps the request; the real InterstitialAd loads an ad asynchronously.
     */
    public void loadAd(AdRequest request) {
        loaded = request;
    }

    public void show() {
        if (loaded != null && listener != null) {
            listener.onAdClosed();
        }
    }
}
