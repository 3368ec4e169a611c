package com.Velrato.VkTalk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Velrato.VkTalk.Helper.BitmapHelper;
import com.Velrato.VkTalk.Helper.DateHelper;
import com.Velrato.VkTalk.Services.LongPollService;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Authorization.AuthorizationActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.DialogList.DialogListActivity;
import com.Velrato.VkTalk.UI.DialogList.DialogListPaginationComposerAdapter;
import com.Velrato.VkTalk.UI.Main.MainActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Cache.VKCache;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetHistory;
import com.Velrato.VkTalk.VkApi.Method.UsersGet;
import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.Message;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the jobs rest on that no job test reaches: odd API answers, the response cache, live events, dates. */
@Config(qualifiers = "h4000dp", shadows = LiveTest.ShadowReceiver.class)
public class ApiRulesTest extends AppTestBase {

    /**
     * These lists are static and outlive a test, so a list left by an earlier test could otherwise
     * be read.
     */
    @Before
    public void clearStatics() {
        DialogListPaginationComposerAdapter.list = null;
        DialogPaginationListAdapter.list = null;
        DialogActivity.attaches.clear();
    }

    /**
     * An answer with neither "response" nor "error" fails with -1; a failed execSync reports 0 (and no
     * success) instead of throwing; without a callback a failed request ends quietly, sync or async; a
     * send-only request with an empty answer counts as not sent.
     */
    @Test
    public void answerWithoutResponseFailsAndSyncRequestWithoutNetworkFails() throws Exception {
        server.path("/method/users.get", exchange -> {
            // Valid JSON, but with neither "response" nor "error".
            byte[] body = "{\"ok\":1}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        });
        logIn(1);
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        finish(usersGet(null, log));
        assertEquals(Arrays.asList("fail -1 I/O error"), log);

        log.clear();
        server.setReachable(false);
        usersGet(null, log).execSync();
        // Without network, execSync reports code 0 with an empty message instead of throwing.
        assertEquals(Arrays.asList("fail 0 "), log);

        // With no callback a failed synchronous request must simply return.
        new UsersGet(null, 1).execSync();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A failure on the request's own thread would reach the default handler, so failures are
        // collected there instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            finish(new UsersGet(null, 1));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);

        // a queued request that the server answers with an error and no body is not yet sent
        server.setReachable(true);
        // A 502 with length -1 sends no body at all.
        server.path("/method/messages.send", exchange -> exchange.sendResponseHeaders(502, -1));
        boolean[] sent = {true};
        // Run off the test thread, as the app's queue does; the result goes through an array
        // because a lambda cannot assign a local.
        Thread queue = new Thread(() -> sent[0] = VKRequest.execSyncSendOnly(server.url() + "/method/messages.send?message=Hi"));
        queue.start();
        queue.join();
        assertFalse(sent[0]);
    }

    /** With a Context the cached answer comes first; the network's only if it differs. */
    @Test
    public void cachedAnswerComesFirstAndTheNetworkOnlyWhenItDiffers() throws Exception {
        logIn(1);
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        finish(usersGet(app, log));
        assertEquals(Arrays.asList("ok Ivan"), log);

        log.clear();
        // The cache and the network now agree, so only one callback comes.
        finish(usersGet(app, log));
        assertEquals(Arrays.asList("ok Ivan"), log);

        log.clear();
        synchronized (server) {
            server.accounts.get(1).firstName = "Vanya";
        }
        finish(usersGet(app, log));
        // With a changed name the cached answer comes first and the network's follows.
        assertEquals(Arrays.asList("ok Ivan", "ok Vanya"), log);

        // a long Cyrillic name, one Latin letter in the middle so that a 1024-byte boundary falls
        // inside a character whatever comes before it, read back from the cache file alone
        StringBuilder name = new StringBuilder();
        // 1200 letters with the one-byte 'a' at index 600. With nothing before it, byte 1024 falls
        // between two-byte letters (512 of them), but after the 'a' at byte 1200, byte 2048 falls
        // inside a letter.
        while (name.length() < 1200)
            name.append(name.length() == 600 ? "a" : "Ж");
        synchronized (server) {
            server.accounts.get(1).firstName = name.toString();
        }
        finish(usersGet(app, log));
        ((Map<?, ?>) ReflectionHelpers.getStaticField(VKCache.class, "cache")).clear();
        // With the memory cache cleared and no network, only the cache file can answer.
        server.setReachable(false);
        log.clear();
        finish(usersGet(app, log));
        // Only the first callback, the cached one, is checked.
        assertEquals("ok " + name, log.get(0));
    }

    /** A history page bigger than the app's 20 is fetched and marked read by one script, within its 25 API calls. */
    @Test
    public void biggerHistoryPageIsFetchedAndMarkedRead() throws Exception {
        DateHelper.Initialize(app);
        logIn(1);
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        new MessagesGetHistory(null, 0, 30, 2, false, true).setCallback(new MessagesGetHistory.Callback() {
            @Override
            public void success(ArrayList<com.Velrato.VkTalk.VkApi.DataStructures.Message> messages) {
                log.add("ok " + messages.size());
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
                log.add("fail " + errorCode + " " + errorMessage);
            }
        }).execAsync();
        waitFor(() -> !log.isEmpty());
        // 30 messages come back, more than the app's page of 20.
        assertEquals(Arrays.asList("ok 30"), log);
        synchronized (server) {
            // Every message from account 2 to account 1 must be marked read.
            for (Message message : server.messages)
                if (message.from == 2 && message.to == 1)
                    assertTrue(message.read);
        }
    }

    /** The app started again without network logs in from the users.get it cached on the last start. */
    @Test
    public void automaticLogInWorksOfflineFromTheCachedProfile() throws Exception {
        logIn(1);
        start(AuthorizationActivity.class, null);
        waitFor(() -> ApplicationData.getInstance().getMyUserInfo() != null);
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // a new process: no profile in memory, only the cache files
        ApplicationData.getInstance().setMyUserInfo(null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(VKCache.class, "cache")).clear();
        // Without network, the log-in can only come from the cached users.get.
        server.setReachable(false);
        start(AuthorizationActivity.class, null);
        waitFor(() -> ApplicationData.getInstance().currentError == 9999);

        assertNotNull(nextStarted(MainActivity.class));
        assertEquals(1, ApplicationData.getInstance().getMyUserInfo().uid);
        assertEquals(server.tokenOf(1), SettingsService.getAccessToken());
    }

    /** A reset unread flag (code 3) marks the dialog read; a chat typing event (62) names the member in the chat. */
    @Test
    public void readFlagReachesTheDialogListAndChatTypingTheChat() throws Exception {
        logIn(1);
        start(AuthorizationActivity.class, null);
        waitFor(() -> ApplicationData.getInstance().getMyUserInfo() != null);
        DialogListActivity dialogs = start(DialogListActivity.class, new Intent());
        ListView list = dialogs.findViewById(R.id.dialogsListView);
        waitFor(() -> row(list, 2, false) != null);
        assertEquals(R.drawable.dialog_list_unread, background(row(list, 2, false)));
        // Built but not started: only its dispatch is used, and no poll loop runs.
        LongPollService longPoll = Robolectric.buildService(LongPollService.class).get();

        update(longPoll, 3, dialog(2, false).messageId, 1);
        waitFor(() -> background(row(list, 2, false)) == R.drawable.dialog_list_normal);

        View chat = row(list, 7, true);
        list.performItemClick(chat, list.getPositionForView(chat), 0);
        DialogActivity conversation = start(DialogActivity.class, nextStarted(DialogActivity.class));
        waitFor(() -> DialogPaginationListAdapter.list != null && !DialogPaginationListAdapter.list.isEmpty());
        // Account 3 typing in chat 7: the footer must name that member.
        update(longPoll, 62, 3, 7);
        Account sergey = server.accounts.get(3);
        String typing = sergey.firstName + " " + sergey.lastName + " " + app.getString(R.string.dialog_typing);
        waitFor(() -> typing.equals(((TextView) conversation.messagesList.findViewById(R.id.dialogFooterTextView)).getText().toString()));
    }

    /** Dialog list dates: today the time, then "yesterday", then the date, with the year if not this one; rows no "yesterday". */
    @Test
    public void datesShowTimeTodayYesterdayThenTheDate() {
        DateHelper.Initialize(app);
        long now = System.currentTimeMillis() / 1000;
        // 86400 seconds to the day.
        long yesterday = now - 86400;
        long earlier = now - 3 * 86400;
        // 400 days back is always in an earlier calendar year.
        long lastYear = now - 400 * 86400;
        assertEquals(format("HH:mm", now), DateHelper.Instance.getReadableDate((int) now));
        assertEquals(app.getString(R.string.dialog_yesterday), DateHelper.Instance.getReadableDate((int) yesterday));
        assertEquals(date(earlier), DateHelper.Instance.getReadableDate((int) earlier));
        assertEquals(format("dd.MM.yy", lastYear), DateHelper.Instance.getReadableDate((int) lastYear));

        assertEquals(format("HH:mm", now), DateHelper.Instance.getReadableDateForDialog(now));
        assertEquals(date(yesterday), DateHelper.Instance.getReadableDateForDialog(yesterday));

        // East of Greenwich, a message of the last second of yesterday by UTC is already today here.
        long lastUtcSecond = now - now % 86400 - 1;
        TimeZone zone = TimeZone.getDefault();
        // The offset is half the time left until midnight UTC, in ms. At 18:00 UTC, 21600 s are
        // left, giving +3 h: now reads 21:00 and 23:59:59 UTC reads 02:59:59, the same local day.
        TimeZone.setDefault(new SimpleTimeZone((int) (86400 - now % 86400) * 500, "East"));
        try {
            assertEquals(format("HH:mm", lastUtcSecond), DateHelper.Instance.getReadableDate((int) lastUtcSecond));
            assertEquals(format("HH:mm", lastUtcSecond), DateHelper.Instance.getReadableDateForDialog(lastUtcSecond));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A chat photo of fewer than two member photos is drawn without failing. */
    @Test
    public void chatPhotoOfOneMember() {
        // The photo size scales with density, so it must be set before drawing.
        ApplicationData.setDensity(app.getResources().getDisplayMetrics().density);   // as the launcher does
        Bitmap photo = BitmapHelper.drawMultichatPhoto(new ArrayList<Bitmap>(Arrays.asList(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))));
        // 50 px times the density, cut to an int.
        assertEquals((int) (50 * ApplicationData.getDensity()), photo.getWidth());
    }

    // ---- helpers

    /** users.get of account 1 logging each callback: "ok <first name>" or "fail <code> <message>". */
    private static UsersGet usersGet(Context context, final List<String> log) {
        UsersGet request = new UsersGet(context, 1);
        request.setCallback(new UsersGet.Callback() {
            @Override
            public void success(ArrayList<UserProfileParcelable> users) {
                // A null list logs "ok null" rather than failing.
                log.add("ok " + (users == null ? null : users.get(0).firstName));
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
                log.add("fail " + errorCode + " " + errorMessage);
            }
        });
        return request;
    }

    /** Runs the request as the app does (execAsync) and waits for its thread to end. */
    private static void finish(UsersGet request) throws InterruptedException {
        // execAsync fills the request's thread field, which is then joined for up to 10 s.
        request.execAsync();
        ((Thread) ReflectionHelpers.getField(request, "thread")).join(10000);
    }

    /** Hands one long-poll update to the service's dispatch, as its poll loop does. */
    private static void update(LongPollService service, int... items) throws Exception {
        JSONArray update = new JSONArray();
        for (int item : items)
            update.put(item);
        // parseUpdateItem is private, so it is called by reflection with its exact parameter type.
        ReflectionHelpers.callInstanceMethod(service, "parseUpdateItem", ClassParameter.from(JSONArray.class, update));
    }

    /** The next activity the app started of this class, skipping others; null if none. */
    private Intent nextStarted(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents of other classes are consumed and skipped.
        while (intent != null && !intent.getComponent().getClassName().equals(activity.getName()))
            intent = shadowOf(app).getNextStartedActivity();
        return intent;
    }

    /** The loaded dialog with this user (or chat), null if none. */
    private static Dialog dialog(int uid, boolean chat) {
        List<Dialog> dialogs = DialogListPaginationComposerAdapter.list;
        for (int i = 0; dialogs != null && i < dialogs.size(); i++)
            if (dialogs.get(i).getUid() == uid && dialogs.get(i).isChat == chat)
                return dialogs.get(i);
        return null;
    }

    /** The row on screen showing the dialog with this user (or chat), null if none. */
    private static View row(ListView list, int uid, boolean chat) {
        Dialog wanted = dialog(uid, chat);
        // Items are matched by identity with the loaded dialog, not by equality.
        for (int i = 0; wanted != null && i < list.getChildCount(); i++)
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == wanted)
                return list.getChildAt(i);
        return null;
    }

    private static int background(View row) {
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }

    /** The day as a date shows it: dd.MM this year, dd.MM.yy before. */
    private static String date(long seconds) {
        return format(new Date(seconds * 1000).getYear() == new Date().getYear() ? "dd.MM" : "dd.MM.yy", seconds);
    }

    private static String format(String pattern, long seconds) {
        // Uses the default time zone, so it follows the zone the date test sets.
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }
}
