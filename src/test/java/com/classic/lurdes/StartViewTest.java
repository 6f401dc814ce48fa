/*
 * Checks where StartView and the sign-in screens send the user next, and that each listed screen
 * shows a dialog leading back to StartView when offline, all under Robolectric. Each test first
 * calls Host.prepare and uses the Application it returns for preferences and connectivity. start()
 * builds a new StartView for every check, so no decision carries over from an earlier instance.
 * next() reads and removes the latest started intent, and load() hands a URL to the WebView's
 * client as if the page had navigated to it.
 */
package com.classic.lurdes;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.vk.sdk.SignInStandIn;
import com.vk.sdk.VKAccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartViewTest {

    private static StartView start() {
        // setup() runs create, start, postCreate, resume and visible, so any activity StartView
        // starts during its lifecycle is already recorded when get() returns.
        return Robolectric.buildActivity(StartView.class).setup().get();
    }

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so two calls in a row look at two
        // different starts; null means nothing was started since the last call.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static boolean load(LoginSDK web, String url) {
        WebView view = web.findViewById(R.id.web);
        // Calls the client's shouldOverrideUrlLoading directly, as the WebView would on a
        // navigation; a true result means the client handled the URL itself instead of letting the
        // page load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void launcherOnlineWithoutTokenGoesToLogin() throws Exception {
        Host.prepare(0);
        assertEquals(LoginActivity.class.getName(), next(start()));
    }

    @Test
    public void startIdGoesToWebSignInTokenToHomeOfflineStaysOnPage() throws Exception {
        Application app = Host.prepare(0);
        // With a startId in default preferences, StartView starts LoginSDK instead of
        // LoginActivity; the next test finds the same id as client_id in the authorize URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("startId", "1000001").commit();
        assertEquals(LoginSDK.class.getName(), next(start()));
        // After signIn, a fresh StartView goes to MainActivity, so a saved token takes precedence
        // over the startId choice.
        SignInStandIn.signIn(app, 1001);
        assertEquals(MainActivity.class.getName(), next(start()));

        // A null active network is how Robolectric reports no connection; the offline StartView
        // starts nothing, stays open and loads the bundled start.html asset.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartView offline = start();
        assertNull(next(offline));
        assertFalse(offline.isFinishing());
        assertEquals("file:///android_asset/start.html", shadowOf(offline.webView).getLastLoadedUrl());
    }

    @Test
    public void sdkSignInOpensHomeOrReturnsToStart() throws Exception {
        Host.prepare(0);
        // Passing the intent StartView started makes it LoginActivity's launching intent, as in
        // the running app.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(start()).getNextStartedActivity()).setup().get();
        // peek leaves the request in place so answerLogin can take it below; arg2 holds the scope
        // list LoginActivity asked the SDK for.
        assertEquals(asList("friends", "wall", "photos", "nohttps", "messages", "docs", "offline", "groups"),
                shadowOf(login).peekNextStartedActivityForResult().intent.getStringArrayListExtra("arg2"));
        // answerLogin signs user 1001 in and delivers RESULT_OK to the pending request; with 0 it
        // delivers RESULT_CANCELED without signing in.
        SignInStandIn.answerLogin(login, 1001);
        assertEquals(MainActivity.class.getName(), next(login));

        // Built without an intent to check the cancel path on its own: a cancelled login goes back
        // to StartView and LoginActivity finishes.
        LoginActivity cancelled = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SignInStandIn.answerLogin(cancelled, 0);
        assertEquals(StartView.class.getName(), next(cancelled));
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void webSignInSavesTheRedirectTokenOrClosesOnError() throws Exception {
        Application app = Host.prepare(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("startId", "1000001").commit();
        LoginSDK web = Robolectric.buildActivity(LoginSDK.class,
                shadowOf(start()).getNextStartedActivity()).setup().get();
        // client_id=1000001 is the startId stored above.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl()
                .startsWith("https://oauth.vk.com/authorize?client_id=1000001&"));
        // The authorize URL itself is not taken over, and the screen keeps running; only the
        // blank.html redirect below ends it.
        assertFalse(load(web, "https://oauth.vk.com/authorize"));
        assertFalse(web.isFinishing());
        // The redirect's fragment carries access_token, expires_in and user_id; the screen saves
        // token-1001 as the SDK's current token, starts MainActivity and finishes.
        load(web, "https://oauth.vk.com/blank.html#access_token=token-1001&expires_in=0&user_id=1001");
        assertEquals(MainActivity.class.getName(), next(web));
        assertEquals("token-1001", VKAccessToken.currentToken().accessToken);
        assertTrue(web.isFinishing());

        LoginSDK denied = Robolectric.buildActivity(LoginSDK.class).setup().get();
        // An error in the redirect fragment closes the screen without starting any other.
        load(denied, "https://oauth.vk.com/blank.html#error=access_denied");
        assertNull(next(denied));
        assertTrue(denied.isFinishing());
    }

    @Test
    public void offlineEachScreenShowsTheDialogLeadingToStart() throws Exception {
        Application app = Host.prepare(1001);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Each of these seven screens, created with no active network, must show its own dialog
        // whose button starts StartView.
        for (Class<?> screen : new Class<?>[]{LoginActivity.class, LoginSDK.class, MainActivity.class,
                OrderActivity.class, WinCoinActivity.class, AboutProgram.class, BayCoinActivity.class}) {
            Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            Dialog dialog = null;
            // getShownDialogs lists dialogs from every activity created in this test, so the base
            // context comparison picks the one owned by this screen; if several match, the last
            // one still showing wins.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (((ContextWrapper) shown.getContext()).getBaseContext() == a && shown.isShowing()) {
                    dialog = shown;
                }
            }
            // If no dialog matched, dialog is still null and this line throws, which fails the
            // test for that screen.
            dialog.findViewById(R.id.buttonDialog).performClick();
            assertEquals(StartView.class.getName(), next(a));
        }
    }
}
