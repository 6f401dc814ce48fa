/*
 * Robolectric tests of the about screen, the coin store and the stored menu switches. Each test
 * first calls signIn, which prepares the app through Host for user 1001 and stores the group id,
 * stopmenu as yes and a balance of 100. Answers arrive asynchronously, so checks that depend on
 * them wait with Host.waitFor. Membership and blocking are read and set on Stubs.vk().
 */
package com.classic.lurdes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.classic.lurdes.services.UpdateAboutService;
import com.classic.lurdes.services.UpdateBayCoinService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class AboutProgramTest {

    private Application app;
    private SharedPreferences prefs;

    /**
     * Sets app and prefs, which open and the assertions rely on, so every test calls it first.
     */
    private void signIn(String group) throws Exception {
        app = Host.prepare(1001);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("group", group).putString("stopmenu", "yes").putString("myCoins", "100").commit();
    }

    /** Runs the window service and builds the activity it opens. */
    private <T extends android.app.Activity> T open(Class<? extends Service> service, Class<T> window) {
        // startCommand runs onStartCommand, which starts the window activity; the started intent
        // is checked and then used to build that activity.
        Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(window.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(window, next).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsGroupAndTapsJoinThenLeave() throws Exception {
        signIn("2001");
        AboutProgram about = open(UpdateAboutService.class, AboutProgram.class);
        // Group info loads asynchronously; the member count filling in marks its arrival.
        Host.waitFor(() -> !text(about, R.id.textView22).isEmpty());
        assertEquals("Лайки и репосты", text(about, R.id.textView21));
        assertEquals("1522 участников", text(about, R.id.textView22));
        assertEquals("Версия 1.0", text(about, R.id.textVersion));
        assertEquals(app.getString(R.string.app_name), text(about, R.id.textName));
        assertEquals("Подписаться", text(about, R.id.textView23));
        View group = about.findViewById(R.id.relativeLayout100);
        View check = about.findViewById(R.id.imageView4);
        // The first tap is expected to join group 2001 and show the check; the second is expected
        // to leave and hide it.
        group.performClick();
        Host.waitFor(() -> text(about, R.id.textView23).equals("Вы подписаны"));
        assertTrue(Stubs.vk().isMember(1001, 2001));
        assertEquals(View.VISIBLE, check.getVisibility());
        group.performClick();
        Host.waitFor(() -> text(about, R.id.textView23).equals("Подписаться"));
        assertFalse(Stubs.vk().isMember(1001, 2001));
        assertEquals(View.GONE, check.getVisibility());
    }

    @Test
    public void bannedGroupIsNotClickableAndBlockedAppReturnsToStart() throws Exception {
        signIn("2002");
        AboutProgram banned = Robolectric.buildActivity(AboutProgram.class).setup().get();
        View group = banned.findViewById(R.id.relativeLayout100);
        // Group 2002 is expected to leave the group row unclickable once its info arrives.
        Host.waitFor(() -> !group.isClickable());

        Stubs.vk().setAppBlocked(true);
        AboutProgram blocked = Robolectric.buildActivity(AboutProgram.class).setup().get();
        Host.waitFor(blocked::isFinishing);
        // A blocked app is expected to finish with the same stored value and target as the
        // drawer's sign-out item.
        assertEquals("no", prefs.getString("myNewUrl", null));
        assertEquals(StartView.class.getName(),
                shadowOf(blocked).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupTapBeforeTheGroupInfoDoesNothing() throws Exception {
        signIn("2001");
        // A null active network makes ConnectionTest report offline, so no group info loads and
        // the tap must not join.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AboutProgram offline = Robolectric.buildActivity(AboutProgram.class).setup().get();
        offline.findViewById(R.id.relativeLayout100).performClick();
        assertFalse(Stubs.vk().isMember(1001, 2001));
    }

    @Test
    public void coinCounterOpensStoreWhereUnpaidKeepsBalanceOnlyWithStopmenuYes() throws Exception {
        signIn("2001");
        AboutProgram about = Robolectric.buildActivity(AboutProgram.class).setup().get();
        // With stopmenu set to yes by signIn, the counter is expected to be enabled and its tap to
        // start the store service.
        about.findViewById(R.id.coincontener).performClick();
        assertEquals(UpdateBayCoinService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        BayCoinActivity store = open(UpdateBayCoinService.class, BayCoinActivity.class);
        ListView packs = store.findViewById(R.id.listcoins);
        // populateItems lets the list create its rows without a layout pass, so the count and item
        // clicks work.
        shadowOf(packs).populateItems();
        assertEquals(4, packs.getCount());
        // The unpaid first pack must show the not-paid toast and leave 100 both stored and
        // displayed.
        shadowOf(packs).performItemClick(0);
        assertEquals(app.getString(R.string.text_not_paid), ShadowToast.getTextOfLatestToast());
        assertEquals("100", prefs.getString("myCoins", null));
        assertEquals("100", text(store, R.id.textcoin));

        // With no, the check for yes fails, so a newly built screen disables the counter and hides
        // nav_4.
        prefs.edit().putString("stopmenu", "no").commit();
        AboutProgram shut = Robolectric.buildActivity(AboutProgram.class).setup().get();
        assertFalse(shut.coinrl.isEnabled());
        assertFalse(shut.navigationView.getMenu().findItem(R.id.nav_4).isVisible());
    }
}
