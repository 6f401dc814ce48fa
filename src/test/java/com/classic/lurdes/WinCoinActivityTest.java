/*
 * Tests WinCoinActivity, the screen that shows other users' wall posts one at a time and pays
 * coins for liking or reposting them, running against Stubs.backend() and Stubs.vk() under
 * Robolectric. Every test first sets app from Host.prepare, then calls open(), which stores the
 * user, ad interval and a balance of 100 and builds the screen from the intent UpdateWinService
 * starts. Work done off the main thread is awaited with Host.waitFor, and the main looper is moved
 * on one second wherever the screen pauses before the next post. The helpers read a, app and
 * screen, so their order of calls matters.
 */
package com.classic.lurdes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.classic.lurdes.dialogs.NotGobsDialog;
import com.classic.lurdes.fragments.FragmentNoWall;
import com.classic.lurdes.fragments.FragmentWinFour;
import com.classic.lurdes.fragments.FragmentWinOne;
import com.classic.lurdes.fragments.FragmentWinThree;
import com.classic.lurdes.fragments.FragmentWinTwo;
import com.classic.lurdes.services.UpdateWinService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vk.sdk.SignInStandIn;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class WinCoinActivityTest {

    /**
     * Set by each test from Host.prepare before any helper reads preferences or the
     * started-activity queue.
     */
    private Application app;
    private WinCoinActivity a;
    /**
     * Kept so a test can drive the lifecycle itself, as aLikeLeftAtOnceIsStillRedeemed does by
     * destroying the screen mid-request.
     */
    private ActivityController<WinCoinActivity> screen;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** What the home screen stores, then the screen as nav_3's UpdateWinService opens it. */
    private void open(int user, int adEvery) {
        // The balance starts as the text "100"; press() later compares the counter to strings such
        // as "101" after one like or "105" after a repost.
        prefs().edit().putInt("idvk", user).putInt("orders_to_ad", adEvery).putString("myCoins", "100").commit();
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1; the activity the
        // service starts is then taken from the application's queue on the next line.
        Robolectric.buildService(UpdateWinService.class).create().startCommand(0, 1);
        // Building the activity from the service's intent gives it the same extras it gets in the
        // app.
        screen = Robolectric.buildActivity(WinCoinActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        a = screen.get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the post of that author with that text. */
    private void shown(String name, String content) throws InterruptedException {
        // All three conditions must hold at once, so the pager is visible and both text views
        // already belong to the same post rather than one old and one new.
        Host.waitFor(() -> a.findViewById(R.id.pagertwo).getVisibility() == View.VISIBLE
                && text(R.id.textpost2).equals(name) && text(R.id.textpost).equals(content));
    }

    /** Presses a post button; with coins, waits for the counter to show them; then the 1 s pause. */
    private void press(int button, String coins) throws InterruptedException {
        a.findViewById(button).performClick();
        if (coins != null) {
            // Waiting on the counter means the redeem has come back before the pause below runs.
            Host.waitFor(() -> text(R.id.textcoin).equals(coins));
        }
        // Runs main-looper tasks due within the next second, such as the delayed move to the next
        // post.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** User 1001 likes the first post into the SDK's captcha screen; the 1 s timer then moves on. */
    private Intent likeHeldByCaptcha() throws InterruptedException {
        open(1001, 5);
        shown("Мария Смирнова", "Смотрите, какой закат!");
        // Lowered only around the click and raised again before the 1 s timer, so the captcha is
        // applied to the like and not to loading the next post.
        Stubs.vk().setCaptchaLimit(0);
        a.findViewById(R.id.imageButton5).performClick();
        // The captcha screen is started from a background answer, so the test waits for the
        // intent; taking it out empties the queue for later checks.
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent captchaScreen = shadowOf(app).getNextStartedActivity();
        Stubs.vk().setCaptchaLimit(100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown("Алексей Кузнецов", "Как я провёл лето");
        return captchaScreen;
    }

    private static void backend(String path) throws Exception {
        // Reading the whole answer makes sure the request has finished before the test goes on;
        // the body is ignored.
        new URL(Stubs.backend().url() + path).openStream().readAllBytes();
    }

    @Test
    public void likeFromTheDrawerEarnsACoin() throws Exception {
        app = Host.prepare(1001);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity stores orders_to_ad in the background, so the test waits until it reads 5
        // before using the drawer.
        Host.waitFor(() -> prefs().getInt("orders_to_ad", 0) == 5);
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_3));
        // The nav_3 item only starts UpdateWinService; open() then repeats what that service does,
        // with the same preferences.
        assertEquals(UpdateWinService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        open(1001, 5);
        shown("Мария Смирнова", "Смотрите, какой закат!");
        // Formatting with the JVM's default zone makes the expected text match in any time zone.
        assertEquals(new SimpleDateFormat("dd-MM-yy HH:mm").format(new Date(1700001000000L)), text(R.id.textpost3));
        ImageView avatar = a.findViewById(R.id.imageUser);
        // The avatar arrives through the image loader asynchronously, so both the drawable and its
        // bitmap are awaited.
        Host.waitFor(() -> avatar.getDrawable() != null && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);

        // One like: the counter, the stored myCoins and the backend balance all go from 100 to
        // 101, Stubs.vk records user 1001 liking post 1 of owner 1002, and the next post appears.
        press(R.id.imageButton5, "101");
        assertEquals("101", prefs().getString("myCoins", null));
        assertEquals(101, Stubs.backend().coins(1001));
        assertTrue(Stubs.vk().liked(1001, 1002, 1));
        shown("Алексей Кузнецов", "Как я провёл лето");
    }

    @Test
    public void repostEarnsFiveAndTheButtonsFollowWhatRemains() throws Exception {
        app = Host.prepare(1001);
        open(1001, 5);
        shown("Мария Смирнова", "Смотрите, какой закат!");
        // Idles one second first so the first post's buttons have settled before they are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(a.findViewById(R.id.imageButton5).isClickable());
        assertTrue(a.findViewById(R.id.imageButton).isClickable());

        // A repost pays 5: 100 + 5 = 105.
        press(R.id.imageButton, "105");
        assertEquals(105, Stubs.backend().coins(1001));
        assertTrue(Stubs.vk().reposted(1001, 1002, 1));
        shown("Алексей Кузнецов", "Как я провёл лето");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(a.findViewById(R.id.imageButton5).isClickable());
        // On the next post, the like button stays clickable but the repost button does not, as the
        // test name ties the buttons to what that order still has remaining.
        assertFalse(a.findViewById(R.id.imageButton).isClickable());
    }

    @Test
    public void nextShowsEachKindSkipsWhatVkCannotReturnAndShowsTheAd() throws Exception {
        app = Host.prepare(1002);
        // User 1001 places three wall orders of one like each, for wids 4, 5 and 6; under
        // BackendServer's price of 2 coins a like this costs 1001 six coins.
        backend("/orders/add_wall?owner_id=1001&order="
                + URLEncoder.encode("[{\"likes\":1,\"wid\":4},{\"likes\":1,\"wid\":5},{\"likes\":1,\"wid\":6}]", "UTF-8"));
        open(1002, 2);
        shown("Алексей Кузнецов", "Как я провёл лето");
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewpost37).getVisibility());
        press(R.id.imageButton2, null);
        shown("Ольга Иванова", "Пост Ольги");
        assertEquals(View.GONE, a.findViewById(R.id.imageViewpost37).getVisibility());
        press(R.id.imageButton2, null);
        shown("Иван Петров", "Фото с прогулки");
        press(R.id.imageButton2, null);
        // An empty post text with the music block visible; the artist is shown with " -" after it
        // and the title in textView5.
        shown("Иван Петров", "");
        assertEquals(View.VISIBLE, a.findViewById(R.id.mus_conteiner).getVisibility());
        assertEquals("Кино -", text(R.id.textmus));
        assertEquals("Группа крови", text(R.id.textView5));
        press(R.id.imageButton2, null);
        // The expected text joins two parts with a space; the later test expects "Новости " when
        // the second part is missing.
        shown("Иван Петров", "Интересная статья О том, как провести выходные");
        assertEquals(View.GONE, a.findViewById(R.id.mus_conteiner).getVisibility());
        press(R.id.imageButton2, null);
        shown("Иван Петров", "Смотрите, какой закат!");
        // Five presses of next with orders_to_ad at 2 leave the interstitial shown twice.
        assertEquals(2, DefaultApplication.mInterstitialAd.getShowCount());
    }

    @Test
    public void aLikeAnsweredAfterTheNextPostIsRedeemedOnTheLikedPostsOrder() throws Exception {
        app = Host.prepare(1001);
        // arg3 of the captcha screen's intent is the id under which the SDK registered the
        // VKError; answering it lets the held like go through.
        long captcha = likeHeldByCaptcha().getLongExtra("arg3", 0);
        VKError.getRegisteredError(captcha).answerCaptcha("key"); // the SDK's captcha screen answered
        // The like is answered after the screen has already moved to the next post, and is still
        // credited: 100 becomes 101.
        Host.waitFor(() -> text(R.id.textcoin).equals("101"));
        // The redeem is booked on 1002's order, the post that was liked, while 1003's order, on
        // screen when the answer came, is untouched.
        assertEquals(19, Stubs.backend().orders(1002).get(0).get("likes_remain"));
        assertEquals(10, Stubs.backend().orders(1003).get(0).get("likes_remain"));
    }

    @Test
    public void aPostVkCannotReturnIsSentBackAsBadSoNoJobsRemain() throws Exception {
        app = Host.prepare(1001);
        // Redeeming orders 1 to 3 first takes them out of 1001's job list; the screen sends back
        // what remains as bad_posts, after which get_jobs_wall has nothing left and the no-jobs
        // text shows.
        for (int order = 1; order <= 3; order++) {
            backend("/orders/" + order + "/redeem?liker_id=1001");
        }
        open(1001, 5);
        Host.waitFor(() -> text(R.id.textView19).equals("Нет заданий. Зайдите позже"));
    }

    @Test
    public void dailyLimitShowsItsTextAndTheServerMessage() throws Exception {
        app = Host.prepare(1001);
        // 50 redeems today reach the daily limit when it is 50, BackendServer's default;
        // get_jobs_wall then answers error_code 2 with the limit message and reset_limit set to
        // tomorrow at 00:00.
        Stubs.backend().setRedeemsToday(1001, 50);
        open(1001, 5);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Computed as BackendServer computes reset_limit; a run that crosses midnight between the
        // two could see different dates.
        String reset = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(text(R.id.textView19).startsWith("Ты уже пролайкал сегодня все, что можно"));
        assertTrue(text(R.id.textView19).endsWith(reset + " 00:00"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Лимит заданий на сегодня исчерпан. Возвращайтесь завтра!",
                ((TextView) d.findViewById(R.id.textNotGobs)).getText().toString());
        // The message image comes from an /images/ path, which BackendServer answers with a PNG,
        // so a bitmap is there.
        assertNotNull(((BitmapDrawable) ((ImageView) d.findViewById(R.id.imageNotGobs)).getDrawable()).getBitmap());
        // the screen closed while the message's image loads: no dialog on its closed window
        int shown = ShadowDialog.getShownDialogs().size();
        // The screen is finished before the queued image load runs, so the dialog must not be
        // shown on the closed window and the count of shown dialogs stays the same.
        new NotGobsDialog(a).show();
        a.finish();
        Host.runQueuedAsyncTasks(); // the image load
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void vkErrorsCaptchaBlacklistAndOthers() throws Exception {
        app = Host.prepare(1001);
        // The like held by the captcha opened the SDK's VKServiceActivity.
        assertEquals(VKServiceActivity.class.getName(), likeHeldByCaptcha().getComponent().getClassName());
        press(R.id.imageButton2, null);
        shown("Ольга Иванова", "Пост Ольги");
        // Stubs.vk refuses this repost because of the owner's blacklist; the screen shows a toast
        // and the balance stays at 100.
        a.findViewById(R.id.imageButton).performClick();
        Host.waitFor(() -> "Вы в черном списке у этого пользователя".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, Stubs.backend().coins(1001));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown("Мария Смирнова", "Смотрите, какой закат!");
        // Replaces the SDK's token with token-9999; the next like fails with VK error code 5, and
        // the screen puts the error's text in its error dialog.
        SignInStandIn.signIn(app, 9999);
        a.findViewById(R.id.imageButton5).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textError)).getText().toString()
                .startsWith("Произошла ошибка! Сообщите об этом в группе разработчика. Код ошибки: VKError (API errorVKError (code: 5;"));
    }

    @Test
    public void blockedAppLogsOutToTheStart() throws Exception {
        app = Host.prepare(1001);
        open(1001, 5);
        shown("Мария Смирнова", "Смотрите, какой закат!");
        // With the app blocked in Stubs.vk, the like's answer logs out: StartView starts, myNewUrl
        // becomes "no", VKSdk is logged out and no dialog is shown.
        Stubs.vk().setAppBlocked(true);
        a.findViewById(R.id.imageButton5).performClick();
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(StartView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("no", prefs().getString("myNewUrl", null));
        assertFalse(VKSdk.isLoggedIn());
        assertNull(ShadowDialog.getLatestDialog());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the next post's wall.getById is refused too
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(StartView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fourTabsWithTitlesAndTheWallTabFollowsStopwall() throws Exception {
        app = Host.prepare(1001);
        open(1001, 5);
        TabLayout tabs = a.findViewById(R.id.tabs);
        ViewPager pager = a.findViewById(R.id.viewpager);
        String[] titles = {"Аватар", "Записи", "Подписчики", "Личные сообщения"};
        int[] icons = {R.drawable.ic_tab_avatar, R.drawable.ic_tab_records, R.drawable.ic_tab_subscribers, R.drawable.ic_tab_ls};
        Class<?>[] pages = {FragmentWinOne.class, FragmentWinTwo.class, FragmentWinThree.class, FragmentWinFour.class};
        assertEquals(titles[0], text(R.id.texttool2));
        // Tabs are selected from last to first, so every select changes the selection; tab 0 is
        // already selected at start, and selecting a selected tab only counts as a reselect in
        // TabLayout.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            assertEquals(titles[i], text(R.id.texttool2));
            assertEquals(i, pager.getCurrentItem());
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            // Asks the adapter directly, so this checks which fragment class it gives for each
            // position.
            assertEquals(pages[i], ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
        }

        // A screen opened after stopwall is "true" gives FragmentNoWall at position 1 instead of
        // the posts page.
        prefs().edit().putString("stopwall", "true").commit();
        open(1001, 5);
        pager = a.findViewById(R.id.viewpager);
        assertEquals(FragmentNoWall.class, ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getClass());
        assertEquals("Задания на стене отключены",
                ((TextView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView()).getText().toString());
    }

    @Test
    public void aLikeLeftAtOnceIsStillRedeemed() throws Exception {
        app = Host.prepare(1001);
        open(1001, 5);
        shown("Мария Смирнова", "Смотрите, какой закат!");
        List<Runnable> held = new ArrayList<>();
        // Makes every paused AsyncTask hand its work to this list instead of running, so the
        // redeem task waits until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        a.findViewById(R.id.imageButton5).performClick();
        // The screen is destroyed before its task runs; running it afterwards must still credit
        // the like, taking the balance from 100 to 101.
        screen.pause().stop().destroy(); // left before VK answers the like
        Host.waitFor(() -> !held.isEmpty());
        held.get(0).run(); // the redeem answers after leaving
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(101, Stubs.backend().coins(1001));
    }

    @Test
    public void anUnreachableServerIsSaidSo() throws Exception {
        app = Host.prepare(1001);
        // Port 1 on localhost is expected to refuse the connection, so the jobs request fails and
        // the load-failure text shows instead of the no-jobs text.
        prefs().edit().putString("sNewUrl", "http://localhost:1").commit();
        open(1001, 5);
        Host.waitFor(() -> text(R.id.textView19).equals("Не удалось загрузить задания. Зайдите позже"));
    }

    @Test
    public void postsShowWithoutTheirPictureOrALinksDescription() throws Exception {
        app = Host.prepare(1001);
        // With orders 2 and 3 already redeemed by 1001, the screen shows the first post and then
        // the new order from 1003 for wid 2.
        backend("/orders/2/redeem?liker_id=1001");
        backend("/orders/3/redeem?liker_id=1001");
        backend("/orders/add_wall?owner_id=1003&order=" + URLEncoder.encode("[{\"likes\":1,\"wid\":2}]", "UTF-8"));
        ImageLoader loader = ImageLoader.getInstance();
        // Caches are cleared so no picture comes from an earlier test, and denying downloads makes
        // every picture fail.
        loader.clearMemoryCache();
        loader.clearDiskCache();
        loader.denyNetworkDownloads(true); // pictures fail to load
        try {
            open(1001, 5);
            shown("Мария Смирнова", "Смотрите, какой закат!");
            press(R.id.imageButton2, null);
            // The post is still shown with its text, even though its picture failed and its link
            // has no description.
            shown("Алексей Кузнецов", "Новости ");
        } finally {
            // Restored in finally because ImageLoader is a single instance for the whole process
            // and later tests use it too.
            loader.denyNetworkDownloads(false);
        }
    }
}
