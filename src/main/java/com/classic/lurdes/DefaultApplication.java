package com.classic.lurdes;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vk.sdk.VKSdk;

/**
 * Starts the VK SDK and the image loader, creates the interstitial ad shown while earning, and
 * stores the server address unless one is stored already.
 */
public class DefaultApplication extends Application {

    public static InterstitialAd mInterstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.customInitialize(this, getResources().getInteger(R.integer.vk_app_id), null);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        mInterstitialAd = new InterstitialAd(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPreferences.contains("sNewUrl")) {
            sharedPreferences.edit().putString("sNewUrl", getString(R.string.server_url)).commit();
        }
    }
}
