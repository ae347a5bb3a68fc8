// Stand-in for the Google Mobile Ads SDK: there is no ad network.
// Every load fails, told on the main thread after loadAd returns; show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Every load fails here, unlike the SDK.
        handler.post(() -> adListener.onAdFailedToLoad(3));
    }

    public void show() {}
}
