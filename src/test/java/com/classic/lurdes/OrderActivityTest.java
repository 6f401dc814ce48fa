/*
 * Robolectric tests of OrderActivity, where likes and reposts are ordered for the avatar photo or
 * for wall posts, run against stub backends whose answers depend on the user id in "idvk". open
 * seeds preferences, starts UpdateWindowOrder as the drawer does and builds the activity from the
 * intent that service started; screen keeps the controller so tests can destroy the activity
 * during a load. Loads are asynchronous, so tests advance the main looper with idle and poll with
 * Host.waitFor. The avatar tab's grid pages photos, an album button swaps in album photos, the
 * wall tab lists posts, and taps open ImageDialog or WallDialog only when the balance is high
 * enough.
 */
package com.classic.lurdes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.classic.lurdes.dialogs.ImageDialog;
import com.classic.lurdes.dialogs.WallDialog;
import com.classic.lurdes.services.UpdateWindowOrder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vk.sdk.SignInStandIn;
import com.vk.sdk.VKSdk;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /**
     * Toast shown when the balance is too small; 19 coins are refused, 100 are accepted.
     */
    private static final String LOW = "У вас должно быть хотя бы 20 монет";
    private SharedPreferences prefs;
    /**
     * Holds the last opened screen so a test can pause, stop and destroy it before its loads
     * finish.
     */
    private ActivityController<OrderActivity> screen;

    /** Signs 1001 in with the given balance and opens OrderActivity as drawer nav_2 does. */
    private OrderActivity open(String coins) throws Exception {
        Application app = Host.prepare(1001);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The balance is stored as text, and "idvk" picks which stub answers the screen receives.
        prefs.edit().putString("myCoins", coins).putInt("idvk", 1001).putString("userName", "Иван Петров").commit();
        // The service is built only to record the OrderActivity intent it starts, which the next
        // line consumes.
        Robolectric.buildService(UpdateWindowOrder.class, new Intent()).create().startCommand(0, 1);
        screen = Robolectric.buildActivity(OrderActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return screen.get();
    }

    private static void idle() {
        // Default step of 600 ms of main-looper time, used after tab, button and scroll changes.
        idle(600);
    }

    private static void idle(long ms) {
        // idleFor also runs delayed tasks that fall due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String t(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null while no dialog has been shown; otherwise the decor view, so findViewById searches
        // the dialog's whole layout.
        return d == null ? null : d.getWindow().getDecorView();
    }

    private static void tap(AdapterView<?> v, int pos) {
        // Passes the adapter's id for that position, so the click listener sees the item's real
        // id.
        v.performItemClick(null, pos, v.getItemIdAtPosition(pos));
    }

    private static GridView grid(OrderActivity a) {
        return a.findViewById(R.id.gridalbumfoto);
    }

    private static ListView wall(OrderActivity a) throws Exception {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        Host.waitFor(() -> ((ListView) a.findViewById(R.id.listwall)).getAdapter() != null);
        return a.findViewById(R.id.listwall);
    }

    @Test
    public void drawerOpensTheOrderScreenWithTwoTabsAndTheirTitles() throws Exception {
        Application app = Host.prepare(1001);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the home screen's orders so its own loading has finished before the drawer
        // item is used.
        Host.waitFor(() -> ((ListView) m.findViewById(R.id.listorders)).getAdapter() != null);
        // nav_2 starts UpdateWindowOrder rather than the screen; only that service starts
        // OrderActivity.
        m.onNavigationItemSelected(((NavigationView) m.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_2));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWindowOrder.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateWindowOrder.class, service).create().startCommand(0, 1);
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        View bar = a.findViewById(R.id.toolbar);
        assertEquals("100", t(bar, R.id.textcoin));
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // The toolbar title follows the selected tab and returns when tab 0 is selected again.
        assertEquals("Аватар", t(bar, R.id.texttool2));
        tabs.getTabAt(1).select();
        assertEquals("Записи", t(bar, R.id.texttool2));
        tabs.getTabAt(0).select();
        assertEquals("Аватар", t(bar, R.id.texttool2));
    }

    @Test
    public void albumTapShowsItsPhotosAndAPhotoTapOpensImageDialog() throws Exception {
        OrderActivity a = open("100");
        // The first avatar page holds 20 photos; btnalbom shows 3 albums, and the first album
        // holds 5 photos, the first with id 605.
        Host.waitFor(() -> grid(a).getCount() == 20);
        a.findViewById(R.id.btnalbom).performClick();
        idle();
        Host.waitFor(() -> grid(a).getCount() == 3);
        tap(grid(a), 0);
        idle();
        Host.waitFor(() -> grid(a).getCount() == 5);
        assertEquals(605, grid(a).getItemIdAtPosition(0));
        // Tapping photo 604 stores its id and its photo_604 address and opens ImageDialog with the
        // seek bar visible.
        tap(grid(a), 1);
        assertEquals("604", prefs.getString("myAvatarid", null));
        assertEquals("https://api.vk.com/images/photo1001_604_604.png", prefs.getString("myAvatarUrl", null));
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.seekBar).getVisibility());
        // btnavatar returns to the first avatar page, which again begins with id 525.
        a.findViewById(R.id.btnavatar).performClick();
        idle();
        Host.waitFor(() -> grid(a).getCount() == 20 && grid(a).getItemIdAtPosition(0) == 525);
    }

    @Test
    public void avatarGridPagesBy20AndTapsNeedABalance() throws Exception {
        OrderActivity a = open("19");
        Host.waitFor(() -> grid(a).getCount() == 20);
        GridView g = grid(a);
        assertEquals(525, g.getItemIdAtPosition(0));
        // Selecting the last item, 19, loads the next page: 25 items, with ids running down from
        // 525 to 501.
        g.setSelection(19);
        idle();
        Host.waitFor(() -> g.getCount() == 25);
        assertEquals(501, g.getItemIdAtPosition(24));
        tap(g, 0);
        assertEquals(LOW, ShadowToast.getTextOfLatestToast());
        // With an empty balance, the tap opens no dialog and stores no avatar id.
        prefs.edit().putString("myCoins", "").commit();
        tap(g, 0);
        assertNull(dialog());
        assertNull(prefs.getString("myAvatarid", null));
    }

    @Test
    public void photoOrderIsPlacedAndTheBalanceDrops() throws Exception {
        OrderActivity a = open("100");
        Host.waitFor(() -> grid(a).getCount() == 20);
        tap(grid(a), 0);
        View d = dialog();
        // One press of button4 raises the order to 11 likes for 22 coins, and button2 places it:
        // 100 − 22 = 78, shown in prefs, toolbar and backend.
        d.findViewById(R.id.button4).performClick();
        assertEquals("11", t(d, R.id.textView1));
        assertEquals("22", t(d, R.id.textView3));
        d.findViewById(R.id.button2).performClick();
        Host.waitFor(() -> "78".equals(prefs.getString("myCoins", null)));
        assertEquals("78", t(a.findViewById(R.id.toolbar), R.id.textcoin));
        assertEquals(78, Stubs.backend().coins(1001));
        // User 1001 already has two orders, so the new one is at index 2.
        Map<String, Object> order = Stubs.backend().orders(1001).get(2);
        assertEquals(11, order.get("likes"));
        assertEquals("https://api.vk.com/images/photo1001_525_604.png", order.get("img_src"));
    }

    @Test
    public void photoOrderRefusals() throws Exception {
        // With 220 coins the bar's maximum stays at its default of 100, so no progress is
        // reported until the bar moves: the order shown, ten likes for 20 coins, stands.
        OrderActivity a = open("220");
        // The avatar id is stored directly, so ImageDialog opens without a grid tap; placing the
        // default order costs 220 − 200 = 20.
        prefs.edit().putString("myAvatarid", "525").commit();
        new ImageDialog(a).show();
        dialog().findViewById(R.id.button2).performClick();
        Host.waitFor(() -> "200".equals(prefs.getString("myCoins", null)));
        assertEquals(10, Stubs.backend().orders(1001).get(2).get("likes"));
        // The backend now holds 5 coins while the app still shows 200: the order is refused with
        // "Error 1" and the local balance is unchanged.
        Stubs.backend().setCoins(1001, 5);
        new ImageDialog(a).show();
        View d = dialog();
        d.findViewById(R.id.button4).performClick();
        d.findViewById(R.id.button2).performClick();
        Host.waitFor(() -> "Error 1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("200", prefs.getString("myCoins", null));
        // User 1005 is refused with "Error 2".
        prefs.edit().putInt("idvk", 1005).commit();
        new ImageDialog(a).show();
        d = dialog();
        d.findViewById(R.id.button4).performClick();
        d.findViewById(R.id.button2).performClick();
        Host.waitFor(() -> "Error 2".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wallListsEachPostKindAndATapOpensWallDialog() throws Exception {
        OrderActivity a = open("19");
        ListView lv = wall(a);
        // Expected text for each row: row 2 is a music post with empty text, row 3 a video post
        // and row 4 a photo post.
        String[] texts = {"Смотрите, какой закат!", "Интересная статья О том, как провести выходные", "",
                "Моё видео с концерта", "Фото с прогулки", "Всем привет! Это просто текст."};
        assertEquals(texts.length, lv.getCount());
        View[] rows = new View[texts.length];
        for (int k = 0; k < texts.length; k++) {
            View row = rows[k] = lv.getAdapter().getView(k, null, lv);
            // Each row's author name loads asynchronously, so each row is polled until its name
            // appears.
            Host.waitFor(() -> t(row, R.id.textwall2).equals("Иван Петров"));
            assertEquals(texts[k], t(row, R.id.textwall));
        }
        assertEquals(View.VISIBLE, rows[2].findViewById(R.id.mus_conteiner).getVisibility());
        assertEquals("Кино -", t(rows[2], R.id.textmus));
        assertEquals("Группа крови", t(rows[2], R.id.textView5));
        assertEquals(View.VISIBLE, rows[3].findViewById(R.id.imageVideo).getVisibility());
        assertEquals(View.GONE, rows[4].findViewById(R.id.imageVideo).getVisibility());
        // At 19 coins the music row is refused; at 100 it opens WallDialog with the music block
        // shown.
        tap(lv, 2);
        assertEquals(LOW, ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        prefs.edit().putString("myCoins", "100").commit();
        tap(lv, 2);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.relativeLayout22).getVisibility());
        assertEquals("Кино  -", t(dialog(), R.id.textView222));
    }

    @Test
    public void typedLinkRefusalsAndOwnPost() throws Exception {
        OrderActivity a = open("19");
        wall(a);
        // btnssilka switches to the typed-link form with editText and its button5.
        a.findViewById(R.id.btnssilka).performClick();
        idle();
        EditText et = a.findViewById(R.id.editText);
        View ok = a.findViewById(R.id.button5);
        // In order: an empty field, a profile link without a post, then an own post at 19 coins
        // each give their own toast without asking the backend.
        ok.performClick();
        assertEquals("Введите ссылку", ShadowToast.getTextOfLatestToast());
        et.setText("https://vk.com/id1001");
        ok.performClick();
        assertEquals("Ссылка введена неверно", ShadowToast.getTextOfLatestToast());
        et.setText("https://vk.com/wall1001_2");
        ok.performClick();
        assertEquals(LOW, ShadowToast.getTextOfLatestToast());
        prefs.edit().putString("myCoins", "100").commit();
        et.setText("https://vk.com/wall1002_1");
        ok.performClick();
        // Another user's post is refused only after the backend answers, so the check polls for
        // the toast.
        Host.waitFor(() -> "Накрутка не своих записей на стене запрещена".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog());
        et.setText("https://vk.com/wall1001_2");
        ok.performClick();
        Host.waitFor(() -> dialog() != null);
        // The own post 2 opens WallDialog without music or video blocks and stores 2 as
        // "wallpostid".
        assertEquals("Фото с прогулки", t(dialog(), R.id.textView2));
        assertEquals(View.GONE, dialog().findViewById(R.id.relativeLayout22).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.imageWallVideo).getVisibility());
        assertEquals(2, prefs.getLong("wallpostid", 0));
        // Post 1 has no picture, so "wallimage" is stored empty.
        et.setText("https://vk.com/wall1001_1");
        ok.performClick();
        Host.waitFor(() -> prefs.getLong("wallpostid", 0) == 1);
        assertEquals("", prefs.getString("wallimage", null));
        // btnstena returns to the post list and removes the link form.
        a.findViewById(R.id.btnstena).performClick();
        idle();
        assertNull(a.findViewById(R.id.editText));
        wall(a);
    }

    @Test
    public void wallDialogSeekBarRulesAndOrder() throws Exception {
        OrderActivity a = open("100");
        tap(wall(a), 4);
        View d = dialog();
        // Presses in order; each expected string is textWall1, textWall3 and textWall5. The final
        // order of 5 reposts and 10 likes costs 100 − 30 = 70, so the fields read reposts, likes
        // and cost: 10 likes cost 20, 5 reposts add 50, one more like adds 2 (72), and lowering
        // below those steps drops to 0.
        int[] buttons = {R.id.buttonWall6, R.id.buttonWall3, R.id.buttonWall1, R.id.buttonWall3, R.id.buttonWall2,
                R.id.buttonWall4, R.id.buttonWall4, R.id.buttonWall6, R.id.buttonWall3, R.id.buttonWall1};
        String[] shown = {"0 0 0", "0 10 20", "5 10 70", "5 11 72", "0 11 22", "0 10 20", "0 0 0", "0 0 0",
                "0 10 20", "5 10 70"};
        for (int k = 0; k < buttons.length; k++) {
            d.findViewById(buttons[k]).performClick();
            assertEquals(shown[k], t(d, R.id.textWall1) + " " + t(d, R.id.textWall3) + " " + t(d, R.id.textWall5));
        }
        // The latest toast still comes from pressing buttonWall6 with nothing selected.
        assertEquals("Колличество лайков или репостов не выбрано", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.buttonWall6).performClick();
        Host.waitFor(() -> "30".equals(prefs.getString("myCoins", null)));
        assertEquals(30, Stubs.backend().coins(1001));
        Map<String, Object> order = Stubs.backend().orders(1001).get(2);
        assertEquals(10, order.get("likes"));
        assertEquals(5, order.get("reposts"));
        assertEquals(2L, ((Number) order.get("wid")).longValue());
        // With 40 coins, 5 reposts for 50 are refused, while 10 likes for 20 are allowed.
        prefs.edit().putString("myCoins", "40").commit();
        new WallDialog(a).show();
        d = dialog();
        d.findViewById(R.id.buttonWall1).performClick();
        d.findViewById(R.id.buttonWall3).performClick();
        assertEquals("0 10 20", t(d, R.id.textWall1) + " " + t(d, R.id.textWall3) + " " + t(d, R.id.textWall5));
        // one bar moved alone: the other adds no coins to the total
        String[][] alone = {{"250", "5 0 50"}, {"1020", "0 10 20"}};
        // 250 coins allow reposts alone (5 for 50), and 1020 coins give likes alone (10 for 20).
        int[] plus = {R.id.buttonWall1, R.id.buttonWall3};
        for (int k = 0; k < plus.length; k++) {
            prefs.edit().putString("myCoins", alone[k][0]).commit();
            new WallDialog(a).show();
            d = dialog();
            d.findViewById(plus[k]).performClick();
            assertEquals(alone[k][1], t(d, R.id.textWall1) + " " + t(d, R.id.textWall3) + " " + t(d, R.id.textWall5));
        }
    }

    @Test
    public void pagingGoesOnAfterAnOfflineOrFailedPageAndShowsSmallPhotos() throws Exception {
        OrderActivity a = open("100");
        Host.waitFor(() -> grid(a).getCount() == 20);
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline when the next page is needed, the screen shows a dialog instead of a page.
        shadowOf(cm).setActiveNetworkInfo(null);
        grid(a).setSelection(19);
        idle();
        assertNotNull(dialog());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The refusal also signs the user out, which is what the poll below waits for.
        SignInStandIn.signIn(a, 9999); // the next page is refused
        grid(a).setSelection(18);
        idle();
        Host.waitFor(() -> !VKSdk.isLoggedIn());
        // Signed back in as 1001, paging resumes and reaches 25 items.
        SignInStandIn.signIn(a, 1001);
        grid(a).setSelection(19);
        idle();
        Host.waitFor(() -> grid(a).getCount() == 25);
        a.findViewById(R.id.btnalbom).performClick();
        idle();
        Host.waitFor(() -> grid(a).getCount() == 3);
        tap(grid(a), 1); // two photos too small for photo_604
        idle();
        Host.waitFor(() -> grid(a).getCount() == 2);
    }

    @Test
    public void leavingWhileTimersFadesAndAnswersRunAndRowsWhosePictureFails() throws Exception {
        open("100");
        screen.pause().stop().destroy(); // before the wall's first load
        // Runs the destroyed screen's pending timers; the test fails if any of them throws.
        idle();
        OrderActivity a = open("100");
        prefs.edit().putInt("idvk", 1003).commit(); // a repost of a link with no picture
        idle(500); // the wall is asked for
        a.findViewById(R.id.btnalbom).performClick();
        screen.pause().stop().destroy(); // left before the answer and the fade
        ImageLoader loader = ImageLoader.getInstance();
        loader.clearMemoryCache();
        loader.clearDiskCache();
        loader.denyNetworkDownloads(true); // pictures fail to load
        try {
            a = open("100");
            prefs.edit().putInt("idvk", 1003).commit();
            ListView lv = wall(a);
            View row = lv.getAdapter().getView(2, null, lv);
            // Row 2 for user 1003 still shows its text although its picture cannot load.
            Host.waitFor(() -> t(row, R.id.textwall).equals("Как я провёл лето"));
        } finally {
            loader.denyNetworkDownloads(false);
        }
    }
}
