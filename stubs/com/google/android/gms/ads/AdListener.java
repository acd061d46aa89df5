// Stand-in for the ad service's listener: onAdClosed() is called when a shown ad has been closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
