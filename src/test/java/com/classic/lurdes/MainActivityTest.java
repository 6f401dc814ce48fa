/*
 * Robolectric tests of the home screen, MainActivity, opened the way the app reaches it: StartView
 * is built first, and MainActivity is built from the intent StartView recorded. Host.prepare
 * chooses the user id that the backend answers depend on, and Host.waitFor polls until loads that
 * run off the main thread have settled. The tests check what the home screen stores and shows for
 * user 1001, the greeting dialog and what follows its dismissal, and the block dialog that user
 * 1005 gets.
 */
package com.classic.lurdes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.classic.lurdes.dialogs.HelloDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity home() {
        StartView start = Robolectric.buildActivity(StartView.class).setup().get();
        // Building from the recorded intent keeps whatever extras StartView put on it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static Dialog shown() throws Exception {
        // Dialogs appear only after loading finishes, so this polls until the latest one exists
        // and is showing.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeStoresUserAndSettingsShowsCoinsAndOrders() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.prepare(1001));
        MainActivity home = home();
        ListView orders = home.findViewById(R.id.listorders);
        Host.waitFor(() -> orders.getAdapter() != null);

        // User 1001 yields id 1001, a balance of "100" both stored and shown, "orders_to_ad" of 5
        // and two orders in the list.
        assertEquals(1001, prefs.getInt("idvk", 0));
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Иван Петров", text(nav.getHeaderView(0).findViewById(R.id.textUser)));
        ImageView avatar = nav.getHeaderView(0).findViewById(R.id.imageUser);
        Host.waitFor(() -> avatar.getDrawable() != null);
        assertEquals("100", prefs.getString("myCoins", null));
        assertEquals("100", text(home.findViewById(R.id.textcoin)));
        assertEquals(5, prefs.getInt("orders_to_ad", 0));
        assertEquals("Ваши заказы", text(home.findViewById(R.id.textorders)));
        assertEquals(2, orders.getAdapter().getCount());
    }

    @Test
    public void storedGreetingShowsHelloAndItsDismissalRefreshes() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.prepare(1001));
        // Stored before the screen opens, so the greeting dialog shows this text and no balance is
        // stored while it is up.
        prefs.edit().putString("imgstr", "Привет").commit();
        MainActivity home = home();
        Dialog hello = shown();
        assertEquals("Привет", text(hello.findViewById(R.id.textDialogh)));
        assertFalse(prefs.contains("myCoins"));

        // Cancelling the greeting starts the refresh that loads the balance, which then shows
        // "100".
        hello.cancel();
        Host.waitFor(() -> "100".equals(text(home.findViewById(R.id.textcoin))));
        // the home screen closed while the greeting's image loads: no dialog on its closed window
        int shown = ShadowDialog.getShownDialogs().size();
        new HelloDialog(home).show();
        home.finish();
        Host.runQueuedAsyncTasks(); // the image load
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void blockedUserGetsBlockDialogWithTheBackendCode() throws Exception {
        Host.prepare(1005);
        MainActivity home = home();
        // User 1005 gets the block dialog ending in error code 3, and the orders list never
        // receives an adapter.
        assertTrue(text(shown().findViewById(R.id.textBlock2)).endsWith("Код ошибки: 3"));
        assertNull(((ListView) home.findViewById(R.id.listorders)).getAdapter());
    }
}
