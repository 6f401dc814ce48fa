/*
 * Robolectric tests of the jsapi object that StartView exposes to its page. Each call is made on a
 * separate HandlerThread, the way calls from the page's script arrive off the main thread, and is
 * checked after the main looper has run what the call posted. startOffline clears the active
 * network before StartView is built, takes its mJsapi and starts that thread, and stopBridge ends
 * the thread after each test. The tests cover toasts, vibration, sharing through a chooser,
 * orientation, the torch, SoundPool and MediaPlayer control, window flags, key handlers that send
 * events into the WebView, and clearing cookies. Several checks read fields of the JavaExecutor
 * that jsapi returns.
 */
package com.classic.lurdes;

import static android.content.pm.ActivityInfo.*;
import static android.view.KeyEvent.*;
import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.*;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.*;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The script bridge through StartView's own jsapi, offline so StartView stays on its page. */
@RunWith(RobolectricTestRunner.class)
public class JsapiTest {

    /**
     * Prefix of the javascript: URL that the WebView loads when a button handler fires; the event
     * name and a closing parenthesis follow.
     */
    private static final String EVENT = "javascript:window.dispatchEvent(";

    private StartView start;
    private jsapi api;
    /**
     * Thread on which every jsapi call in these tests runs, so no call is made from the main
     * thread.
     */
    private HandlerThread bridge;

    @Before
    public void startOffline() {
        // Must precede setup, because StartView checks connectivity while it is being created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        start = Robolectric.buildActivity(StartView.class).setup().get();
        api = start.mJsapi;
        bridge = new HandlerThread("JavaBridge");
        bridge.start();
    }

    @After
    public void stopBridge() {
        // quitSafely lets tasks already queued finish before the looper stops.
        bridge.quitSafely();
    }

    /** Calls as the page does, on the bridge thread; then the UI thread runs. */
    private <T> T js(Callable<T> call) throws Exception {
        // The FutureTask carries the result, or the exception the call threw, back to the test
        // thread.
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(bridge.getLooper()).post(task);
        // Waits at most five seconds: a timeout throws TimeoutException, and an exception inside
        // the call surfaces as ExecutionException.
        T result = task.get(5, TimeUnit.SECONDS);
        // Runs the UI-thread work the call posted, so assertions see the toast, window flags or
        // loaded URL it produced.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void run(Runnable call) throws Exception {
        // Executors.callable wraps the Runnable as a Callable that returns null.
        js(Executors.callable(call));
    }

    private Intent shared() {
        // The share goes out as an ACTION_CHOOSER intent that wraps the ACTION_SEND intent in
        // EXTRA_INTENT; shared() unwraps it and checks both actions.
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void toastAndVibration() throws Exception {
        run(() -> api.toast("Привет"));
        assertEquals("Привет", ShadowToast.getTextOfLatestToast());
        run(() -> api.vibration(300));
        assertEquals(300, shadowOf(start.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void sharesImageAndText() throws Exception {
        // The payload after the comma is expected to become the bytes 1, 2, 3, written to a file
        // directly in the cache directory and shared by its path.
        run(() -> api.shareImg("data:image/png;base64,AQID"));
        Intent image = shared();
        assertEquals("image/*", image.getType());
        File file = new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(start.getCacheDir(), file.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));

        // A single base64 character cannot be decoded, so the share fails with a toast and no
        // chooser is started.
        run(() -> api.shareImg("data:image/png;base64,A"));
        assertEquals("Не удалось поделиться изображением", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());

        run(() -> api.shareText("Текст"));
        Intent text = shared();
        assertEquals("text/plain", text.getType());
        assertEquals("Текст", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void orientationTurnsOnlyFromTheOtherOne() throws Exception {
        // Asking for portrait while already portrait changes nothing and leaves the request
        // unspecified; a turn happens only from the other orientation.
        run(() -> api.changeOrientation("portrait"));
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, start.getRequestedOrientation());
        run(() -> api.changeOrientation("landscape"));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, start.getRequestedOrientation());
        // Switches the configuration to landscape, so the next portrait request now takes effect.
        RuntimeEnvironment.setQualifiers("+land");
        run(() -> api.changeOrientation("portrait"));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, start.getRequestedOrientation());
    }

    @Test
    public void torchOnAndOffEachTwiceHoldsOneCamera() throws Exception {
        run(api::flashLightOn);
        // The camera is read after the first call; the second call must reuse this same object,
        // which is then checked for torch mode and preview.
        Camera camera = api.getJavaExecutor().camera;
        run(api::flashLightOn);
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        // Two offs in a row release the camera once, and the second off must not fail.
        run(api::flashLightOff);
        run(api::flashLightOff);
        assertTrue(shadowOf(camera).isReleased());
        // After the release, turning the torch on opens a new camera that is not released.
        run(api::flashLightOn);
        assertFalse(shadowOf(api.getJavaExecutor().camera).isReleased());
    }

    @Test
    public void soundFromAssetsAndMissingOne() throws Exception {
        // newSound returns the SoundPool sound id as text for an asset and "error" for an asset
        // that does not exist.
        String id = js(() -> api.newSound("sound.wav"));
        assertEquals("error", js(() -> api.newSound("missing.wav")));
        run(() -> api.playSound(id, "0.5"));
        // Exactly one playback must be recorded: left and right volume 0.5, priority 0, loop 0,
        // rate 0f. The shadow's private playedSounds list is read by reflection.
        assertEquals(Arrays.asList(new Playback(Integer.parseInt(id), 0.5f, 0.5f, 0, 0, 0f)),
                ReflectionHelpers.getField(shadowOf(api.getJavaExecutor().soundPool), "playedSounds"));
    }

    @Test
    public void mediaPlayersByIndexAndArguments() throws Exception {
        // Asset file descriptors become data-source keys built from their offset, so the asset can
        // be matched to the media info registered next.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor asset = start.getAssets().openFd("sound.wav");
        // Registers a duration of 4000 ms for the asset and 9000 ms for the URL, so the shadow
        // players can be prepared and report these values.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), new MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://a/b.mp3"), new MediaInfo(9000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records the players in creation order, so index 0 is the asset and 1 the URL.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // createMedia returns each player's index as text, and later calls address players by that
        // index.
        assertEquals("0", js(() -> api.createMedia("sound.wav")));
        assertEquals("1", js(() -> api.createMedia("http://a/b.mp3")));
        assertEquals("4000", js(() -> api.mediaGetDuration("0")));
        assertEquals("9000", js(() -> api.mediaGetDuration("1")));
        ShadowMediaPlayer sound = shadowOf(players.get(0));
        ShadowMediaPlayer song = shadowOf(players.get(1));

        run(() -> api.mediaPlay("1"));
        assertEquals(State.STARTED, song.getState());
        // Playing player 1 leaves player 0 only prepared.
        assertEquals(State.PREPARED, sound.getState());
        run(() -> api.mediaSeekTo("1", "2500"));
        assertEquals("2500", js(() -> api.mediaGetPosition("1")));
        run(() -> api.mediaPause("1"));
        assertEquals(State.PAUSED, song.getState());
        run(() -> api.mediaStop("1"));
        // After stop, the position reads back as 0 even though it was 2500 before.
        assertEquals("0", js(() -> api.mediaGetPosition("1")));

        // "on" and "off" switch looping on and off.
        run(() -> api.mediaLoop("1", "on"));
        assertTrue(players.get(1).isLooping());
        run(() -> api.mediaLoop("1", "off"));
        assertFalse(players.get(1).isLooping());

        run(() -> api.mediaSetVolume("1", "0.25"));
        assertEquals(0.25f, song.getLeftVolume(), 0f);
        // Only player 1 receives the volume; player 0's left volume stays at 0.
        assertEquals(0f, sound.getLeftVolume(), 0f);
    }

    @Test
    public void keepScreenOnAndFullscreen() throws Exception {
        run(api::keepScreenOn);
        run(api::showFullscreen);
        int flags = start.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, flags & FLAG_FULLSCREEN);
    }

    private boolean press(int code) {
        // True means StartView consumed the key.
        return start.onKeyDown(code, new KeyEvent(ACTION_DOWN, code));
    }

    private String page() {
        // Handler events appear here as javascript: URLs loaded into webView.
        return shadowOf(start.webView).getLastLoadedUrl();
    }

    @Test
    public void backAndMenuHandlersAreSetAndResetPerButton() throws Exception {
        JavaExecutor executor = api.getJavaExecutor();
        // Before any handler is set, the executor consumes neither back nor menu, and the WebView
        // still shows start.html.
        assertFalse(executor.onKeyDown(KEYCODE_BACK, start.webView));
        assertFalse(executor.onKeyDown(KEYCODE_MENU, start.webView));
        assertEquals("file:///android_asset/start.html", page());

        // Once "backbutton" is set, back is consumed and sends backButtonEvent; menu stays
        // unhandled.
        run(() -> api.setButtonHandler("backbutton"));
        assertTrue(press(KEYCODE_BACK));
        assertEquals(EVENT + "backButtonEvent)", page());
        assertFalse(press(KEYCODE_MENU));

        // Both changes run in one bridge call; after the reset, the executor stops consuming back.
        run(() -> { api.setButtonHandler("menubutton"); api.resetButtonHandler("backbutton"); });
        assertTrue(press(KEYCODE_MENU));
        assertEquals(EVENT + "menuButtonEvent)", page());
        assertFalse(executor.onKeyDown(KEYCODE_BACK, start.webView));
    }

    @Test
    public void volumeKeysSendTheirOwnEvents() throws Exception {
        // Each volume key has its own handler name and its own event name.
        run(() -> { api.setButtonHandler("volumeup"); api.setButtonHandler("volumedown"); });
        assertTrue(press(KEYCODE_VOLUME_DOWN));
        assertEquals(EVENT + "volumeDownEvent)", page());
        assertTrue(press(KEYCODE_VOLUME_UP));
        assertEquals(EVENT + "volumeUpEvent)", page());
    }

    @Test
    public void clearCookiesAndShowView() throws Exception {
        // A far-future Expires keeps the cookie stored until clearCookies removes it.
        CookieManager.getInstance().setCookie("http://localhost", "a=b; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        run(api::clearCookies);
        assertNull(CookieManager.getInstance().getCookie("http://localhost"));
        // showView must not finish StartView.
        run(api::showView);
        assertFalse(start.isFinishing());
    }
}
