/*
 * Robolectric tests of the navigation drawer that the four screens in SCREENS share. Each test
 * seeds the default shared preferences, builds a screen through open, drives its NavigationView
 * menu and then checks the intents recorded by the application shadow. Menu items never open a
 * window directly: a tap records a service intent, and the test builds that service itself and
 * expects it to start the window. The "stopmenu" and "instaLink" preferences decide whether the
 * store entries are offered. Logout and back handling are checked per screen.
 */
package com.classic.lurdes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.classic.lurdes.services.UpdateBayCoinService;
import com.vk.sdk.SignInStandIn;
import com.vk.sdk.VKSdk;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Screens that carry the drawer, checked one by one; BayCoinActivity is reached from the menu
     * but is not built here.
     */
    private static final Class<?>[] SCREENS = {MainActivity.class, OrderActivity.class,
            WinCoinActivity.class, AboutProgram.class};

    /**
     * Uses commit, which writes synchronously, so both values are stored before setup runs the
     * activity through create, start and resume; each call builds a new instance and leaves
     * earlier ones open.
     */
    private static Activity open(Application app, Class<?> screen, String stopmenu, String instaLink) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("stopmenu", stopmenu).putString("instaLink", instaLink).commit();
        // asSubclass turns Class<?> into the Class<? extends Activity> that buildActivity needs; a
        // non-activity class throws ClassCastException here.
        return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
    }

    private static Menu menu(Activity screen) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * findItem returns null for an id missing from the menu, so such an id fails with a
     * NullPointerException rather than returning false.
     */
    private static boolean shown(Activity screen, int item) {
        return menu(screen).findItem(item).isVisible();
    }

    /**
     * Works only for explicit intents; an intent without a component fails with a
     * NullPointerException.
     */
    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void itemsOpenTheirWindowsThroughTheServices() throws Exception {
        Application app = Host.prepare(1001);
        // items and windows are parallel arrays: tapping items[i] must end in windows[i], so nav_4
        // leads to BayCoinActivity.
        int[] items = {R.id.nav_1, R.id.nav_2, R.id.nav_3, R.id.nav_4, R.id.nav_5};
        Class<?>[] windows = {MainActivity.class, OrderActivity.class, WinCoinActivity.class,
                BayCoinActivity.class, AboutProgram.class};
        for (Class<?> screen : SCREENS) {
            Activity a = open(app, screen, "yes", "com.example.app");
            for (int i = 0; i < 5; i++) {
                menu(a).performIdentifierAction(items[i], 0);
                // getNextStartedService removes the oldest recorded service intent, so each pass
                // consumes exactly the one this tap produced.
                Intent start = shadowOf(app).getNextStartedService();
                // On AboutProgram its own item, nav_5 at index 4, starts nothing, so no service
                // intent is recorded.
                if (screen == AboutProgram.class && i == 4) {
                    assertNull(start);
                    continue;
                }
                // Starts the named service with start id 1; the window activity is expected to be
                // started by this service, not by the menu.
                Service service = Robolectric.buildService(Class.forName(name(start)).asSubclass(Service.class),
                        start).create().startCommand(0, 1).get();
                Intent window = shadowOf(app).getNextStartedActivity();
                assertEquals(windows[i].getName(), name(window));
                // The window is started from a service rather than an activity, so Android
                // requires FLAG_ACTIVITY_NEW_TASK.
                assertTrue((window.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
                assertTrue(shadowOf(service).isStoppedBySelf());
            }
            menu(a).performIdentifierAction(R.id.nav_ex, 0);
            assertEquals("market://details?id=com.example.app", shadowOf(app).getNextStartedActivity().getDataString());
            a.findViewById(R.id.coincontener).performClick();
            assertEquals(UpdateBayCoinService.class.getName(), name(shadowOf(app).getNextStartedService()));
        }
    }

    @Test
    public void storeNeedsStopmenuYesAndLinkNeedsInstaLink() throws Exception {
        Application app = Host.prepare(1001);
        // offline, no backend answer replaces the settings seeded here
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (Class<?> screen : SCREENS) {
            Activity a = open(app, screen, "no", "");
            // With "no" and an empty link, nav_ex and nav_4 must both be hidden and the coin
            // container disabled; any one of them still on fails the check.
            assertFalse(shown(a, R.id.nav_ex) || shown(a, R.id.nav_4)
                    || a.findViewById(R.id.coincontener).isEnabled());
            // A fresh screen built after "yes" and even a one-letter link shows both items and
            // enables the container.
            a = open(app, screen, "yes", "x");
            assertTrue(shown(a, R.id.nav_ex) && shown(a, R.id.nav_4)
                    && a.findViewById(R.id.coincontener).isEnabled());
        }
    }

    @Test
    public void backOnlyClosesTheDrawerAndLogoutReturnsToStart() throws Exception {
        Application app = Host.prepare(1001);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (Class<?> screen : SCREENS) {
            // Signs in again on each pass because the logout at the end of the previous pass
            // signed out.
            SignInStandIn.signIn(app, 1001);
            // Removing the key ensures the "no" read later can only come from the logout.
            prefs.edit().remove("myNewUrl").commit();
            Activity a = open(app, screen, "yes", "com.example.app");
            DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            // The first back press must close the open drawer instead of leaving the screen.
            a.onBackPressed();
            // Runs one second of delayed main-looper work so the drawer's closing can proceed
            // before the frame step below.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            drawer.computeScroll(); // as a drawn frame would
            ShadowLooper.idleMainLooper();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // With the drawer closed, a second back press still does not finish the screen.
            a.onBackPressed();
            assertFalse(a.isFinishing());

            // Logout must sign out of VKSdk, set "myNewUrl" to "no", start StartView with
            // FLAG_ACTIVITY_CLEAR_TOP and finish this screen.
            menu(a).performIdentifierAction(R.id.nav_6, 0);
            assertFalse(VKSdk.isLoggedIn());
            assertEquals("no", prefs.getString("myNewUrl", null));
            Intent start = shadowOf(app).getNextStartedActivity();
            assertEquals(StartView.class.getName(), name(start));
            assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(a.isFinishing());
        }
    }
}
