/*
 * Robolectric tests of the settings tab against the fake server kept by the base class. The
 * notification, sound and vibrate switches are checked by label and stored value, then by handing
 * the app new-message updates through its own message task, created by reflection. The background
 * switch decides which services the main screen starts. A photo chosen by camera or gallery
 * reaches the change-photo screen and is uploaded, and logging out clears the session. Robolectric
 * shadows record started activities, services, notifications, dialogs and toasts; the helpers take
 * from those queues, so each read consumes what it returns.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.Velrato.VkTalk.Services.ExecutionThreadService;
import com.Velrato.VkTalk.Services.LongPollService;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Authorization.AuthorizationActivity;
import com.Velrato.VkTalk.UI.Main.MainActivity;
import com.Velrato.VkTalk.UI.Settings.ChangePhotoActivity;
import com.Velrato.VkTalk.UI.Settings.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab: notification and background switches, the profile photo, log out. */
public class SettingsTest extends AppTestBase {

    // ---- 1. notification switches

    @Test
    public void notificationSwitchesFlipAreKeptAndHonoured() throws Exception {
        // All three switches start on, so one click each turns them off; restarting the screen
        // then shows the values were stored.
        logIn(1);
        SettingsActivity settings = start(SettingsActivity.class, null);
        for (int id : new int[]{R.id.inAppNotification, R.id.sound, R.id.vibrate})
            settings.findViewById(id).performClick();
        assertSwitches(settings, false, false, false);
        settings = start(SettingsActivity.class, null);
        assertSwitches(settings, false, false, false);

        // Every media player the app creates is collected. Registering media info for the alert
        // sound's resource Uri lets the shadow player prepare and start it.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // In-app notifications on: the message shows, without sound and vibration.
        settings.findViewById(R.id.inAppNotification).performClick();
        assertSwitches(settings, true, false, false);
        // A message from account 2, which must show with that account's name.
        messageArrives(2, "Hello");
        // The ticker is the sender's full name, a space and the text.
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("Maria Ivanova Hello", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
        // After 300 ms of idling, the vibrator was never asked to run and no player was created.
        idleFor(300);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertTrue(players.isEmpty());

        // Off, while the app is active (the settings screen is in front): nothing shows.
        notifications.cancelAll();
        settings.findViewById(R.id.inAppNotification).performClick();
        assertSwitches(settings, false, false, false);
        messageArrives(2, "Are you there?");
        // One second of idling is given for a notification that must not come.
        idleFor(1000);
        assertEquals(0, shadowOf(notifications).size());

        // All three switches on: the message must also start the alert sound and vibrate for 300
        // ms.
        settings.findViewById(R.id.inAppNotification).performClick();
        settings.findViewById(R.id.sound).performClick();
        settings.findViewById(R.id.vibrate).performClick();
        assertSwitches(settings, true, true, true);
        messageArrives(2, "Ring");
        // Exactly one player must be created, and it must reach STARTED.
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        Notification latest = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Maria Ivanova Ring", latest.tickerText.toString());
    }

    // ---- 2. background work

    @Test
    public void backgroundSwitchAppliesAtOnceAndDecidesWhetherMainScreenStartsLongPollAndQueue() throws Exception {
        logIn(1);
        SettingsActivity settings = start(SettingsActivity.class, null);
        // Drains the services started so far, so the later reads see only new ones.
        startedServices();
        Button background = settings.findViewById(R.id.workInBackground);
        assertEquals(app.getString(R.string.settings_work_in_background), background.getText().toString());

        // Turning it off changes the label and the stored value, and the main screen then starts
        // neither service.
        background.performClick();
        assertEquals(app.getString(R.string.settings_not_work_in_background), background.getText().toString());
        assertFalse(SettingsService.getBackgroundEnabled());
        start(MainActivity.class, null);
        List<String> started = startedServices();
        assertFalse(started.contains(LongPollService.class.getName()));
        assertFalse(started.contains(ExecutionThreadService.class.getName()));

        // Turning it back on starts both services at once, without the main screen.
        background.performClick();
        assertEquals(app.getString(R.string.settings_work_in_background), background.getText().toString());
        assertTrue(SettingsService.getBackgroundEnabled());
        started = startedServices();
        assertTrue(started.contains(LongPollService.class.getName()));
        assertTrue(started.contains(ExecutionThreadService.class.getName()));
        // Turning it on also registers the device token with the server; the wait ends when the
        // server's copy equals the stored one.
        waitFor(() -> {
            synchronized (server) {
                return SettingsService.getDeviceToken().equals(server.accounts.get(1).deviceToken);
            }
        });
        // Once stored, the setting makes the main screen start both services again.
        start(MainActivity.class, null);
        started = startedServices();
        assertTrue(started.contains(LongPollService.class.getName()));
        assertTrue(started.contains(ExecutionThreadService.class.getName()));
    }

    // ---- 3. change the profile photo

    @Test
    public void photoFromCameraOrGalleryIsShownAndUploadedAsProfilePhoto() throws Exception {
        logIn(1);
        SettingsActivity settings = start(SettingsActivity.class, null);

        // Camera: the camera writes the shot to the file the app named.
        Intent camera = choosePhotoSource(settings, 0);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The shot is written to that file before the result comes back.
        picture(shot, 400, 300, Color.BLUE);
        // The camera answers with no data, so the app must use the file it named itself.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        assertShowsPicture(openedChangePhoto(settings, shot), 400, 300, Color.BLUE);

        // Gallery: the picker answers a media-store Uri whose DATA column is the file.
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
        picture(picked, 800, 600, Color.RED);
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = picked.getAbsolutePath();
        Intent gallery = choosePhotoSource(settings, 1);
        // The gallery request is a chooser wrapping ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        ChangePhotoActivity change = openedChangePhoto(settings, picked);
        assertShowsPicture(change, 800, 600, Color.RED);

        // Kept so the wait below ends when the server's photo changes.
        String before = server.accounts.get(1).photo;
        ((ViewGroup) change.findViewById(R.id.frameBottomChangePhotoLayout)).getChildAt(0).performClick();
        assertTrue(change.isFinishing());
        waitFor(() -> {
            synchronized (server) {
                return !server.accounts.get(1).photo.equals(before);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("fields", "photo_medium_rec");
        // users.get must report the new photo URL. Downloading it must give the full 800x600
        // picture, red at its centre pixel (400, 300).
        String photo = server.call(1, "users.get", params).getJSONArray("response").getJSONObject(0).getString("photo_medium_rec");
        assertEquals(server.accounts.get(1).photo, photo);
        Bitmap served;
        try (InputStream in = new URL(photo).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        assertEquals(800, served.getWidth());
        assertEquals(600, served.getHeight());
        assertColour(Color.RED, served.getPixel(400, 300));
    }

    @Test
    public void cameraShotReachesScreenRecreatedMeanwhileAndDocumentWithoutFileIsRefused() throws Exception {
        // No login: this test only concerns the photo source, not the upload.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Intent camera = choosePhotoSource(controller.get(), 0);
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(shot, 400, 300, Color.BLUE);
        // The result goes to the new instance, so the shot's file name must survive recreation for
        // ChangePhotoActivity to open with it.
        SettingsActivity settings = controller.recreate().get();   // e.g. turned while the camera was in front
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        openedChangePhoto(settings, shot);

        // A picture from a documents provider, which names no file.
        Intent gallery = choosePhotoSource(settings, 1);
        // A documents-provider Uri gives no file path, so the app must refuse it.
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
        // No ChangePhotoActivity is started after the chooser, and a toast reading "error" is
        // shown.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());   // the last one started
        assertEquals("error", ShadowToast.getTextOfLatestToast());
    }

    // ---- 4. log out

    @Test
    public void logoutAsksThenClearsSessionAndFinishes() throws Exception {
        logIn(1);
        // Saved login and password and a cache file must all survive a cancelled logout and be
        // gone after a confirmed one.
        SettingsService.setLastLogin("79990000001");
        SettingsService.setLastPassword("password1");
        File cached = new File(app.getCacheDir(), "cached");
        new FileOutputStream(cached).close();
        MainActivity main = start(MainActivity.class, null);
        TabHost tabs = main.getTabHost();
        // The settings tab is started from the main screen's "settings" tab spec and given the
        // main screen as parent, so its result goes there.
        Intent tab = shadowOf(shadowOf(tabs).getSpecByTag("settings")).getContentAsIntent();
        SettingsActivity settings = start(SettingsActivity.class, tab);
        shadowOf(settings).setParent(main);

        AlertDialog question = logoutQuestion(settings);
        assertEquals(app.getString(R.string.settings_alert_question), shadowOf(question).getMessage().toString());
        // Cancelling leaves the token, secret, user id, login, password and cache file as they
        // were, and the screen open.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.tokenOf(1), SettingsService.getAccessToken());
        assertEquals(server.secretOf(1), SettingsService.getSecret());
        assertEquals("1", SettingsService.getUserId());
        assertEquals("79990000001", SettingsService.getLastLogin());
        assertEquals("password1", SettingsService.getLastPassword());
        assertTrue(cached.exists());
        assertFalse(settings.isFinishing());

        // Confirming empties every session value, deletes the cache file, finishes the tab and
        // gives the main screen RESULT_OK.
        logoutQuestion(settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SettingsService.getAccessToken());
        assertEquals("", SettingsService.getSecret());
        assertEquals("", SettingsService.getUserId());
        assertEquals("", SettingsService.getLastLogin());
        assertEquals("", SettingsService.getLastPassword());
        assertFalse(cached.exists());
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

        // The login screen then starts nothing on its own and shows empty fields.
        AuthorizationActivity login = start(AuthorizationActivity.class, null);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", ((EditText) login.findViewById(R.id.loginEditText)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
    }

    // ---- helpers

    /** Each switch's label and stored setting. */
    private void assertSwitches(Activity settings, boolean inApp, boolean sound, boolean vibrate) {
        assertEquals(app.getString(inApp ? R.string.settings_in_app_notifications : R.string.settings_not_in_app_notifications),
                ((Button) settings.findViewById(R.id.inAppNotification)).getText().toString());
        assertEquals(app.getString(sound ? R.string.settings_sound : R.string.settings_not_sound),
                ((Button) settings.findViewById(R.id.sound)).getText().toString());
        assertEquals(app.getString(vibrate ? R.string.settings_vibrate : R.string.settings_not_vibrate),
                ((Button) settings.findViewById(R.id.vibrate)).getText().toString());
        assertEquals(inApp, SettingsService.getAppNotifications());
        assertEquals(sound, SettingsService.getAppSound());
        assertEquals(vibrate, SettingsService.getAppVibrate());
    }

    /** Hands a new-message update to the app as LongPollService does, and waits until it is handled. */
    @SuppressWarnings("unchecked")
    private void messageArrives(int from, String text) throws Exception {
        Constructor<?> task = Class.forName("com.Velrato.VkTalk.Services.MessageReceivedAsyncTask").getDeclaredConstructor(Context.class);
        task.setAccessible(true);
        // The message id is the server's message count plus 1000; with 5 messages it is 1005.
        int mid = server.messages.size() + 1000;
        // The update is, in order: 4, the id, 1, the sender, the time in seconds, " ... ", the
        // text and an empty JSON object.
        JSONArray update = new JSONArray().put(4).put(mid).put(1).put(from).put(System.currentTimeMillis() / 1000)
                .put(" ... ").put(text).put(new JSONObject());
        ((AsyncTask<JSONArray, Void, Void>) task.newInstance(app)).execute(update).get(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the main looper repeatedly for the given wall-clock time, 50 ms apart, so work posted
     * meanwhile is handled; 300 ms gives about six passes.
     */
    private void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Drains the shadow's started-service queue, skipping intents that name no component.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            if (service.getComponent() != null)
                started.add(service.getComponent().getClassName());
        return started;
    }

    /** Change photo, then the source item; the activity the app starts for the picture. */
    private Intent choosePhotoSource(SettingsActivity settings, int item) {
        settings.findViewById(R.id.changePhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    /**
     * The next started activity must be ChangePhotoActivity, with the picture's absolute path
     * under "path".
     */
    private ChangePhotoActivity openedChangePhoto(SettingsActivity settings, File picture) {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangePhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), intent.getStringExtra("path"));
        return start(ChangePhotoActivity.class, intent);
    }

    /**
     * Checks the preview's size and the colour of its centre pixel.
     */
    private static void assertShowsPicture(ChangePhotoActivity change, int width, int height, int colour) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) change.findViewById(R.id.avatarPreview)).getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
        assertColour(colour, shown.getPixel(width / 2, height / 2));
    }

    /**
     * Each of red, green and blue may differ by at most 15, and alpha is ignored: an expected red
     * of 255 passes with 241 but fails with 239.
     */
    private static void assertColour(int expected, int actual) {
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    /**
     * Each call clicks logout again and returns the dialog shown last.
     */
    private static AlertDialog logoutQuestion(SettingsActivity settings) {
        settings.findViewById(R.id.accountLogout).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
