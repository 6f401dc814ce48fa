package com.classic.lurdes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.classic.lurdes.connection.ConnectionTest;
import com.vk.sdk.VKSdk;

/**
 * The start screen: a local page with the script bridge "jsapi". Online it goes on at once to the
 * home screen when signed in, else to the web sign-in when a startId is stored, else to the SDK
 * sign-in. Offline it stays on the page.
 */
public class StartView extends Activity {

    WebView webView;
    jsapi mJsapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        mJsapi = new jsapi(this);
        webView.addJavascriptInterface(mJsapi, "jsapi");
        webView.loadUrl("file:///android_asset/start.html");
        setContentView(webView);

        if (new ConnectionTest(this).isConnected()) {
            Class<?> next;
            if (VKSdk.isLoggedIn()) {
                next = MainActivity.class;
            } else if (PreferenceManager.getDefaultSharedPreferences(this).getString("startId", null) != null) {
                next = LoginSDK.class;
            } else {
                next = LoginActivity.class;
            }
            startActivity(new Intent(this, next));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mJsapi.getJavaExecutor().onKeyDown(keyCode, webView) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        mJsapi.getJavaExecutor().releaseMP();
        super.onDestroy();
    }
}
