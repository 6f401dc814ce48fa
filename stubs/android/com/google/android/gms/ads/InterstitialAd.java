package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ads library's interstitial ad, which is not served here: it shows nothing,
 * only logs and counts each show.
 */
public class InterstitialAd {

    private int showCount;

    public InterstitialAd(Context context) {
    }

    public void show() {
        showCount++;
        Log.i("InterstitialAd", "stand-in ad shown, " + showCount + " in all");
    }

    public int getShowCount() {
        return showCount;
    }
}
