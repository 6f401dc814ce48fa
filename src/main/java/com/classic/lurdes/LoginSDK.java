/*
 * Runs the VK OAuth implicit flow inside a WebView. The authorize page is loaded with the client
 * id stored under "startId" in default shared preferences. The WebViewClient watches for the
 * redirect to blank.html. Without "error" in that URL, the fragment is parsed into a
 * VKAccessToken, saved, and MainActivity is started. The WebView is destroyed and the activity
 * finishes on either outcome.
 */
package com.classic.lurdes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.vk.sdk.VKAccessToken;

public class LoginSDK extends Activity {

    SharedPreferences sharedPreferences;
    String mystartId;
    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;
    String urlToken;
    private WebView webView;
    private final WebViewClient webViewClient = new WebViewClient() {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LoginSDK.this.webView.getUrl();

            if(url.startsWith("https://oauth.vk.com/blank.html#")) {
                if(!url.contains("error")) {
                    int hashIndex = url.indexOf("#");
                    VKAccessToken token = VKAccessToken.tokenFromUrlString(url.substring(hashIndex + 1));
                    token.save();
                    LoginSDK.this.startActivity(new Intent(LoginSDK.this, MainActivity.class));
                    webView.removeAllViews();
                    webView.destroy();
                    LoginSDK.this.finish();
                    // Returning true stops the WebView from loading the blank redirect page
                    // itself.
                    return true;
                }
                webView.removeAllViews();
                webView.destroy();
                LoginSDK.this.finish();
                return true;
            }

            // Every other URL, such as the login form's own pages, loads normally.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // This newer error callback is overridden without calling super, so errors reported
        // through it are dropped.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_dsk);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When the key is absent this is null, and string concatenation then puts the text "null"
        // into client_id.
        mystartId = sharedPreferences.getString("startId", null);
        webView = findViewById(R.id.web);
        webView.setWebViewClient(webViewClient);
        // JavaScript is enabled so the authorize page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        connect();
    }

    private void connect() {
        mConnectionTest = new ConnectionTest(LoginSDK.this);
        mErrorConnectionDialog = new ErrorConnectionDialog(LoginSDK.this);
        if (mConnectionTest.isConnected()) {
            // response_type=token makes VK return the token in the redirect fragment, which
            // shouldOverrideUrlLoading parses.
            webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + mystartId + "&redirect_uri=https://oauth.vk.com/blank.html&display=mobile&scope=wall,photos,offline,groups&response_type=token&v=5.62&state=123456");
        } else {
            mErrorConnectionDialog.show();
        }
    }

    /**
     * Back is ignored, so the activity leaves only through the redirect handling.
     */
    public void onBackPressed() {

    }
}
