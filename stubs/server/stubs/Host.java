// The host's part under Robolectric, which stands in for Android here: it points the app at the
// stand-in servers, signs a user of the data file in through the sign-in stand-in, and runs the
// main looper until what the app waits for has arrived.
package stubs;

import android.app.Application;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.vk.sdk.SignInStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class Host {

    private Host() {
    }

    /**
     * Fresh stand-in servers, the app's sNewUrl pointing at the backend's, and userId signed in to
     * VK (0: nobody).
     */
    public static Application prepare(long userId) throws Exception {
        Stubs.start();
        Stubs.backend().reset();
        Stubs.vk().reset();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sNewUrl", Stubs.backend().url()).commit();
        if (userId != 0) {
            SignInStandIn.signIn(app, userId);
        } else {
            SignInStandIn.signOut(app);
        }
        return app;
    }

    /** Runs the main looper until done holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the AsyncTasks queued so far on the serial executor have run, then idles the main looper. */
    public static void runQueuedAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting for the queued AsyncTasks");
        }
        ShadowLooper.idleMainLooper();
    }
}
