package com.Velrato.VkTalk;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.provider.MediaStore;

import com.Velrato.VkTalk.Services.BackgroundOperationsService;
import com.Velrato.VkTalk.Services.LongPollService;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.VkApi.Base.HttpClientFactory;
import com.Velrato.VkTalk.stub.ApiServer;

import org.apache.http.HttpRequestInterceptor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app tests: a fresh API stand-in per test, the app pointed at it, the app's
 * process-wide state cleared as a new process would have it, and the platform's ban on network
 * access from the main thread in force.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;
    protected Application app;

    /** The platform's rule for apps targeting API 11 and later: no network on the main thread. */
    private final HttpRequestInterceptor noNetworkOnMainThread = (request, context) -> {
        // The check compares threads, so a request made from a worker passes and only one made on
        // the main looper's thread throws, as on a device.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            throw new NetworkOnMainThreadException();
    };

    @Before
    public void startServer() throws Exception {
        // A new server for every test, so messages, chats and accounts changed by one test never
        // reach the next.
        server = ApiServer.start();
        // Set before anything is started, so that every request the app builds in this test goes
        // to this server.
        System.setProperty(Constants.serverProperty, server.url());
        app = RuntimeEnvironment.getApplication();
        // ApplicationData holds its instance in a static field that outlives the test. Clearing it
        // makes the next getInstance start empty, as a new process would. The context and
        // preferences must then be set again before any screen runs.
        Field instance = ApplicationData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApplicationData.getInstance().setContext(app);
        ApplicationData.getInstance().setAppSharedPreferences(new AppSharedPreferences(app));
        BackgroundOperationsService.clearState();
        // The client is shared by the whole process, so the interceptor is added per test and
        // taken off again in stopServer.
        HttpClientFactory.getThreadSafeClient().addRequestInterceptor(noNetworkOnMainThread);
    }

    @After
    public void stopServer() throws Exception {
        // Removal goes by class. Every test's lambda has the same class, so one left by an earlier
        // test goes too.
        HttpClientFactory.getThreadSafeClient().removeRequestInterceptorByClass(noNetworkOnMainThread.getClass());
        // The test's long-poll loops end here, so that none polls the next test's server: with no
        // screen active a failed poll ends its loop, and a wait to retry is cut short. A loop
        // between two requests has no thread for a moment, so none must show for half a second.
        SettingsService.setAppActive(false);
        server.stop();
        // Ten quiet checks 50 ms apart make the half second; at most 200 rounds, so ten seconds,
        // before the next test runs anyway.
        for (int i = 0, quiet = 0; quiet < 10 && i < 200; i++) {
            quiet = running(LongPollService.class) ? 0 : quiet + 1;
            // Interrupting cuts short a loop's wait to retry, so it sees at once that no screen is
            // active.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getName().startsWith(LongPollService.class.getName()))
                    thread.interrupt();
            Thread.sleep(50);
        }
    }

    /** Saves the session that a log-in of this account leaves, as AuthorizationAsyncTask does. */
    protected void logIn(int uid) {
        SettingsService.setAccessToken(server.tokenOf(uid));
        SettingsService.setSecret(server.secretOf(uid));
        SettingsService.setUserId(String.valueOf(uid));
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds, failing after ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Each pass moves the looper clock 50 ms and sleeps 50 ms of real time, so posted
            // delays and worker threads advance together; 200 passes are the ten seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /** Whether a thread of the class or of one of its inner classes runs. */
    protected static boolean running(Class<?> owner) {
        // Matching by name prefix also counts threads of classes declared inside the owner, whose
        // names start with the owner's name and "$".
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(owner.getName()))
                return true;
        return false;
    }

    /** A JPEG of one colour, as a camera or the gallery leaves it. */
    protected static File picture(File file, int width, int height, int colour) throws Exception {
        // The parent folders may not exist yet, as for a path the camera is told to write to.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The media store as the device has it: each picture's file path (column _data). */
    public static class Gallery extends ContentProvider {
        /**
         * Set by a test before the provider is queried. Every query gets this one row, whatever
         * URI it names.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
