/*
 * Drives the app's live features end to end against server: long-poll updates in the dialog list
 * and the conversation, notifications with sound, push registration and delivery, the offline send
 * queue, and audio and video playback. Each test signs in through signIn, starts the screens it
 * needs with start, and polls with waitFor while background threads update the views. The helpers
 * read rows and texts out of list views, and read messages or device tokens from server under its
 * lock. Static adapter lists and attachments are emptied before each test, and after each test the
 * app is marked inactive and the service threads are interrupted or joined so that none runs into
 * the next test. ShadowReceiver, installed through @Config, hands receivers declared inside an
 * activity that activity as their context.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.Velrato.VkTalk.AudioPlayer.AudioPlayerService;
import com.Velrato.VkTalk.Services.BackgroundOperationsService;
import com.Velrato.VkTalk.Services.ExecutionThreadService;
import com.Velrato.VkTalk.Services.LongPollBroadcasts;
import com.Velrato.VkTalk.Services.LongPollService;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Authorization.AuthorizationActivity;
import com.Velrato.VkTalk.UI.ChooseFriend.ChooseFriendActivity;
import com.Velrato.VkTalk.UI.Contacts.ContactsActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.DialogList.DialogListActivity;
import com.Velrato.VkTalk.UI.DialogList.DialogListPaginationComposerAdapter;
import com.Velrato.VkTalk.UI.Main.MainActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.AudioAttachmentParcelable;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.LongPollAttachmentParcelable;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UI.Settings.SettingsActivity;
import com.Velrato.VkTalk.VideoPlayer.VideoPlayerActivity;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.AudioAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.LongPollForwardMessages;
import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.Message;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live updates (long poll), notifications, push, the offline queue, audio and video (issue 9). A tall
 * screen keeps a conversation's 20 rows on it.
 */
@Config(qualifiers = "h4000dp", shadows = LiveTest.ShadowReceiver.class)
public class LiveTest extends AppTestBase {

    /**
     * These statics live as long as the class loader, so each test starts them empty rather than
     * holding what an earlier test left in them.
     */
    @Before
    public void clearStatics() {
        DialogListPaginationComposerAdapter.list = null;
        DialogPaginationListAdapter.list = null;
        DialogActivity.attaches.clear();
    }

    /** The long-poll loop ends at its next answer once the app is inactive; the queue sender is interrupted. */
    @After
    public void endServiceThreads() throws Exception {
        SettingsService.setAppActive(false);
        // Polls for up to 100 rounds. A round that finds no thread of either service ends the
        // wait; otherwise each such thread is joined for up to 100 ms, so a single lingering
        // thread fails the test after about 10 s.
        for (int round = 0; round < 100; round++) {
            boolean alive = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads are matched by their class name, not their thread name, so only Thread
                // subclasses nested in a service (named Outer$Inner, which starts with the
                // service's class name) are found.
                String name = thread.getClass().getName();
                // Only the queue sender is interrupted; the long-poll thread is left to stop by
                // itself after setAppActive(false).
                if (name.startsWith(ExecutionThreadService.class.getName()))
                    thread.interrupt();
                if (name.startsWith(ExecutionThreadService.class.getName()) || name.startsWith(LongPollService.class.getName())) {
                    alive = true;
                    thread.join(100);
                }
            }
            if (!alive)
                return;
        }
        fail("a service thread outlived the test");
    }

    @Test
    public void liveMessagesTypingAndOnlineShowInTheDialogListAndTheConversation() throws Exception {
        signIn();
        // The title under which the dialog list and the conversation show account 2.
        String maria = name(2);
        DialogListActivity dialogs = start(DialogListActivity.class, new Intent());
        final ListView list = (ListView) dialogs.findViewById(R.id.dialogsListView);
        waitFor(() -> row(list, maria) != null);
        // The long poll starts only after the first page is on screen; account 2 not being on top
        // yet is what makes the later move to the top show that the live message reordered the
        // list.
        startLongPoll();
        assertFalse(text(rows(list).get(0), R.id.title).equals(maria));

        // send returns the new message's mid, which is used below both to mark the message read
        // and to forward it.
        int mid = send(2, "uid", "1", "message", "Live hello");
        waitFor(() -> text(rows(list).get(0), R.id.title).equals(maria) && text(rows(list).get(0), R.id.body).equals("Live hello"));
        // An unread incoming message gives its row the unread background.
        assertEquals(R.drawable.dialog_list_unread, shadowOf(rows(list).get(0).getBackground()).getCreatedFromResId());
        // read on another device, then marked unread again: the row follows each flag change
        server.call(1, "messages.markAsRead", Collections.singletonMap("mids", String.valueOf(mid)));
        waitFor(() -> shadowOf(rows(list).get(0).getBackground()).getCreatedFromResId() == R.drawable.dialog_list_normal);
        // The flag is flipped directly on the stored message, under the same lock as the other
        // reads of server, so that the next change the long poll reports is the unread flag coming
        // back.
        synchronized (server) {
            lastMessage(2, "Live hello").read = false;
        }
        waitFor(() -> shadowOf(rows(list).get(0).getBackground()).getCreatedFromResId() == R.drawable.dialog_list_unread);
        // Going offline hides the row's online marker with INVISIBLE, not GONE.
        server.setOnline(2, false);
        waitFor(() -> row(list, maria).findViewById(R.id.online).getVisibility() == View.INVISIBLE);

        View row = row(list, maria);
        // The click only records an intent for DialogActivity; nextStarted picks that intent out
        // of the recorded starts, and start launches the activity from it.
        list.performItemClick(row, list.getPositionForView(row), 0);
        final DialogActivity conversation = start(DialogActivity.class, nextStarted(DialogActivity.class));
        waitFor(() -> find(conversation.messagesList, "Live hello") != null);
        synchronized (server) {
            // Registers photo 900 of owner 2 under the key "2_900", so the attachment "photo2_900"
            // in the next send names a photo that server knows.
            server.photos.put("2_900", new JSONObject().put("pid", 900).put("owner_id", 2)
                    .put("src", server.url() + "/photo/p900.png").put("src_big", server.url() + "/photo/p900.png"));
        }
        // One message carries both a photo attachment and, through forward_messages, a forward of
        // the first message.
        int forward = send(2, "uid", "1", "message", "A photo and a forward", "attachment", "photo2_900", "forward_messages", String.valueOf(mid));
        waitFor(() -> find(conversation.messagesList, "A photo and a forward") != null);
        // delivered writes the broadcast to a Parcel and reads it back, so the checks see the
        // extras a receiver on a device gets, including the parceled attachments and the
        // serialized forwards.
        Intent broadcast = delivered(lastBroadcast(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST));
        ArrayList<LongPollAttachmentParcelable> attachments = broadcast.getParcelableArrayListExtra("attachmentsList");
        assertEquals("photo", attachments.get(0).type);
        assertEquals(1, ((ArrayList<?>) broadcast.getSerializableExtra("fwd")).size());
        // a forward of that forward and of the first message: each keeps its place and its own forwards
        send(2, "uid", "1", "message", "Forwarded again", "forward_messages", forward + "," + mid);
        // Waits on the broadcast's text rather than on the screen. forward + "," + mid names two
        // forwards, in that order.
        waitFor(() -> "Forwarded again".equals(lastBroadcast(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST).getStringExtra("message")));
        // Expected shape: fwd[0] is the earlier forward, holding its single forward (the first
        // message), whose own fwdMessages is null; fwd[1] is the first message, whose fwdMessages
        // is null too. Nesting stops one level below the top, and an empty level is null rather
        // than an empty list.
        ArrayList<LongPollForwardMessages> fwd = (ArrayList<LongPollForwardMessages>) delivered(lastBroadcast(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST)).getSerializableExtra("fwd");
        assertEquals(2, fwd.size());
        assertEquals(1, fwd.get(0).fwdMessages.size());
        assertNull(fwd.get(0).fwdMessages.get(0).fwdMessages);
        assertNull(fwd.get(1).fwdMessages);

        server.typing(2, 1);
        // The conversation footer reads the sender's name, one space, then the typing string.
        waitFor(() -> text(conversation.messagesList, R.id.dialogFooterTextView).equals(maria + " " + conversation.getString(R.string.dialog_typing)));
        server.setOnline(2, true);
        // Coming back online shows the conversation's own online marker.
        waitFor(() -> conversation.findViewById(R.id.dialog_online).getVisibility() == View.VISIBLE);

        // the friends tab listens too, and a friend picked for a chat is announced
        start(ContactsActivity.class, new Intent());
        // The ADD_CHAT_USER type is what makes the chooser broadcast the picked friend.
        ChooseFriendActivity chooser = start(ChooseFriendActivity.class, new Intent().putExtra("type", ChooseFriendActivity.ADD_CHAT_USER));
        ListView friends = (ListView) chooser.findViewById(R.id.contactsChooseListView);
        waitFor(() -> friends.getCount() > 1);
        // Walks the list from the bottom and clicks each UserProfileParcelable item until the
        // chooser is finishing, skipping items of any other type. getView builds a fresh row for
        // the click, so the item does not have to be on screen.
        for (int i = friends.getCount() - 1; i >= 0 && !chooser.isFinishing(); i--)
            if (friends.getItemAtPosition(i) instanceof UserProfileParcelable)
                friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
        // Picking a friend must have sent ADD_CHAT_USER_BROADCAST.
        assertTrue(lastBroadcast(ChooseFriendActivity.ADD_CHAT_USER_BROADCAST) != null);
        // Runs last, so it covers every broadcast sent and every receiver registered during the
        // whole test.
        assertBroadcastsStayInTheApp();
    }

    @Test
    public void liveEventsBeforeTheFirstPageLeaveTheListToIt() throws Exception {
        signIn();
        DialogListActivity dialogs;
        // While the test holds server's lock the first page has not come yet, so a new message,
        // its deletion and a friend coming online all reach the list before it has any data.
        synchronized (server) {   // the first page has not come yet
            dialogs = start(DialogListActivity.class, new Intent());
            app.sendBroadcast(new Intent(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST).setPackage(app.getPackageName())
                    .putExtra("uid", 2).putExtra("messageId", "900").putExtra("message", "Early"));
            app.sendBroadcast(new Intent(LongPollBroadcasts.DELETE_MESSAGE).setPackage(app.getPackageName()).putExtra("messageId", "900"));
            app.sendBroadcast(new Intent(LongPollBroadcasts.FRIEND_ONLINE).setPackage(app.getPackageName()).putExtra("uid", "2"));
            // Runs the queued main-looper work now, so the receivers handle all three broadcasts
            // while the lock is still held and before the page can arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = (ListView) dialogs.findViewById(R.id.dialogsListView);
        // Once the lock is released, the first page must still fill the list with account 2's row.
        waitFor(() -> row(list, name(2)) != null);
    }

    @Test
    public void liveUpdatesStartAgainWhenTheListComesBackFromTheBackground() throws Exception {
        signIn();
        // Built with an ActivityController, not start, so that the same activity can be paused and
        // resumed.
        ActivityController<DialogListActivity> dialogs = Robolectric.buildActivity(DialogListActivity.class, new Intent()).setup();
        ListView list = (ListView) dialogs.get().findViewById(R.id.dialogsListView);
        waitFor(() -> row(list, name(2)) != null);
        startLongPoll();

        // Home; a message comes, and with no screen active the long poll ends at that answer
        dialogs.pause();
        send(2, "uid", "1", "message", "While away");
        // Waits for BackgroundOperationsService.updated to turn false before resuming, so the
        // resume comes after the loop has ended at that answer.
        waitFor(() -> !BackgroundOperationsService.updated);
        // Drains the record of started services, so the next call sees only what the resume
        // starts.
        longPollStarted();
        dialogs.resume();
        // Resuming the list must start the long-poll service again.
        assertTrue(longPollStarted());
        // With the key cleared, startLongPoll returns only after the new service has fetched a
        // fresh key.
        SettingsService.setLongPollKey("");
        startLongPoll();
        send(2, "uid", "1", "message", "Back again");
        // The top row's body shows the message sent after the restart.
        waitFor(() -> text(rows(list).get(0), R.id.body).equals("Back again"));

        // another tab comes to the front while it runs
        start(SettingsActivity.class, new Intent());
        // While the long poll runs, bringing another tab to the front must not start it a second
        // time.
        assertFalse(longPollStarted());
    }

    @Test
    public void newMessageNotifiesWithSoundAsSetAndOpensItsDialog() throws Exception {
        signIn();
        // Vibration is off, so the check below that the vibrator stays idle tests this setting.
        SettingsService.setAppVibrate(false);
        // MediaInfo(500, 0): the alert resource lasts 500 ms and prepares with no delay, so its
        // player reaches END soon.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert), new MediaInfo(500, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the app creates, so the alert player can be counted and
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start(DialogListActivity.class, new Intent());
        startLongPoll();

        send(4, "uid", "1", "message", "Please call me");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One message gives exactly one notification and exactly one player.
        waitFor(() -> shadowOf(manager).size() == 1 && players.size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is the message_from string, one space, then the sender's name.
        assertEquals(app.getString(R.string.message_from) + " " + name(4), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Please call me", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitFor(() -> players.get(0).isPlaying());
        // ShadowMediaPlayer reaches END only after release, so the alert player must be released
        // once it has played.
        waitFor(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Sending the content intent only records the start; nextStarted finds the DialogActivity
        // intent among the recorded starts.
        notification.contentIntent.send();
        DialogActivity conversation = start(DialogActivity.class, nextStarted(DialogActivity.class));
        // The back label names the sender, showing that the dialog opened is account 4's.
        assertEquals(name(4), text(conversation.getWindow().getDecorView(), R.id.backToDialogListTextView));

        // The next message replaces the notification, and its tap opens the new sender's dialog.
        conversation.finish();
        send(2, "uid", "1", "message", "Me too");
        // There is still one notification at index 0, now with the new text. String.valueOf turns
        // a missing text into "null" instead of throwing while the wait polls.
        waitFor(() -> "Me too".equals(String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        conversation = start(DialogActivity.class, nextStarted(DialogActivity.class));
        // The replacing notification's tap opens account 2's dialog, not the earlier sender's.
        assertEquals(name(2), text(conversation.getWindow().getDecorView(), R.id.backToDialogListTextView));
    }

    @Test
    public void pushRegistersTheDeviceNotifiesInTheBackgroundAndUnregistersWhenBackgroundWorkIsOff() throws Exception {
        signIn();
        start(MainActivity.class, new Intent());
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        startLongPoll();
        // Skips the other started services until the one addressed to GCMIntentService, the
        // registration request.
        Intent registration = shadowOf(app).getNextStartedService();
        while (!registration.getComponent().getClassName().equals(GCMIntentService.class.getName()))
            registration = shadowOf(app).getNextStartedService();
        // handleIntent runs the intent service's work on the test thread; the id stored by the
        // registrar must then reach server as account 1's device token.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        String id = GCMRegistrar.getRegistrationId(app);
        waitFor(() -> id.equals(deviceToken(1)));
        // the next start of the app keeps that registration
        start(MainActivity.class, new Intent());
        assertEquals(id, GCMRegistrar.getRegistrationId(app));
        // The same id is kept both in the registrar and in the app's settings.
        assertEquals(id, SettingsService.getDeviceToken());

        // Turning off work in the background must clear the token on server.
        settings.findViewById(R.id.workInBackground).performClick();
        waitFor(() -> deviceToken(1) == null);

        SettingsService.setAppActive(false);
        // A process that the push wakes holds no screen: nothing has set the app's context or preferences.
        ReflectionHelpers.setStaticField(ApplicationData.class, "context", null);
        ReflectionHelpers.setStaticField(ApplicationData.class, "appSharedPreferences", null);
        // A push as the receive action delivers it: the sender's uid as a string and the text. The
        // notification built from it must still carry the sender's name after the cleared statics.
        Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).setClass(app, GCMIntentService.class)
                .putExtra("uid", "2").putExtra("text", "Are you there?");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.message_from) + " " + name(2), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageSentOfflineStaysQueuedAndReachesTheServerLater() throws Exception {
        signIn();
        DialogActivity conversation = openConversation(2);
        // server becomes unreachable before the send, so the send fails.
        server.setReachable(false);
        ((EditText) conversation.findViewById(R.id.newMessageEditText)).setText("Sent from the tunnel");
        conversation.findViewById(R.id.dialogNewMessageButton).performClick();
        // Waits for currentError to become 9999, the value this test expects once the send has
        // failed.
        waitFor(() -> ApplicationData.getInstance().currentError == 9999);
        // The queue is a directory in the cache dir; one entry there after one failed send means
        // the message was kept.
        final File queue = new File(app.getCacheDir(), "queue");
        assertEquals(1, queue.list().length);
        // server holds no message with that body from account 1.
        assertNull(lastMessage(1, "Sent from the tunnel"));

        // Only onCreate is called. The one-second sleep lets the sender make one pass while server
        // is still unreachable.
        Robolectric.buildService(ExecutionThreadService.class).create();
        Thread.sleep(1000);
        assertEquals("a failed pass keeps the message queued", 1, queue.list().length);
        // a device without mobile network hardware sends once Wi-Fi connects
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null mobile info stands for a device with no mobile radio. With server reachable
        // again, 5 s later the message is still queued, so in this network state alone the sender
        // does not send.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        server.setReachable(true);
        Thread.sleep(5000);
        assertEquals(1, queue.list().length);
        // Reporting Wi-Fi as connected is what lets the queued message go out.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Done once server stores the message and the queue directory is empty.
        waitFor(() -> lastMessage(1, "Sent from the tunnel") != null && queue.list().length == 0);
        // It went to account 2, the account of the conversation it was written in.
        assertEquals(2, lastMessage(1, "Sent from the tunnel").to);
    }

    @Test
    public void audioRowPlaysItsUrlPausesAndSeeks() throws Exception {
        signIn();
        String url = server.url() + "/audio/401.mp3";
        // 215000 ms long with no preparation delay, registered for the URL the audio row plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(215000, 0));
        DialogActivity conversation = openConversation(2);
        waitFor(() -> find(conversation.messagesList, "Summer Song") != null);
        // The tag is "playButton_1_" followed by the mid of the message from account 2, for
        // example "playButton_1_57" for mid 57.
        View play = conversation.messagesList.findViewWithTag("playButton_1_" + lastMessage(2, "Listen to this").mid);
        // The seek bar is looked up in the play button's parent, so it is the one in the same row.
        SeekBar seekBar = (SeekBar) ((View) play.getParent()).findViewById(R.id.seekbar);

        // Clears earlier starts, so the next read returns the service that this click starts.
        shadowOf(app).clearStartedServices();
        play.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlayerService.class.getName(), started.getComponent().getClassName());
        // The service is built with the recorded intent, and the command is delivered with start
        // id 1.
        ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class, started).create().startCommand(0, 1);
        // The service's private player field is read by reflection to check its data source and
        // state.
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.audio_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        // The bar's maximum takes the file's 215000 ms duration.
        waitFor(() -> seekBar.getMax() == 215000);

        // the device's player reports half of the file buffered; the user drags the bar to 1:00
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player, "mOnBufferingUpdateListener")).onBufferingUpdate(player, 50);
        // Buffering 50 % of 215000 ms gives a secondary progress of 107500.
        waitFor(() -> seekBar.getSecondaryProgress() == 107500);
        // The drag is played as a touch would play it: start tracking, set the progress, stop
        // tracking; the player must then be at 60000 ms or later.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(60000);
        drag.onStopTrackingTouch(seekBar);
        waitFor(() -> player.getCurrentPosition() >= 60000);

        // A second click on the same button sends another start request, delivered with start id
        // 2, which must pause the player and swap the icon back to play.
        play.performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.audio_play, shadowOf(play.getBackground()).getCreatedFromResId());
        assertBroadcastsStayInTheApp();

        // another row's file plays from the position it is started at
        String other = server.url() + "/audio/402.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new MediaInfo(100000, 0));
        AudioAttachment file = new AudioAttachment("402", "2", "The Band", "Winter Song", "100", other, "audio");
        // The request carries the file as a parcelable and a start position of 30000 ms (0:30);
        // start id 3.
        service.withIntent(new Intent(app, AudioPlayerService.class).putExtra("file", new AudioAttachmentParcelable(file)).putExtra("position", 30000)).startCommand(0, 3);
        // The service now holds a different player object for the new file, read the same way.
        MediaPlayer next = ReflectionHelpers.getField(service.get(), "player");
        assertEquals(DataSource.toDataSource(other), shadowOf(next).getDataSource());
        assertTrue(next.isPlaying());
        assertTrue(next.getCurrentPosition() >= 30000);
        // the service ends while it plays; nothing of it runs on (a device's released player throws)
        shadowOf(next).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.destroy();
        // Advancing the main looper by 3 s runs any callbacks the service had posted with a delay;
        // one that still touched the released player would throw here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void videoPlaysTheFileOfVideoGetAndShowsTheTime() throws Exception {
        signIn();
        DialogActivity conversation = openConversation(2);
        waitFor(() -> find(conversation.messagesList, "And a video from the sea") != null);
        // "42" is the duration text of the video row; the preview image in the same parent is what
        // opens the player.
        View duration = find(conversation.messagesList, "42");
        ((ViewGroup) duration.getParent()).findViewById(R.id.image).performClick();
        final VideoPlayerActivity video = start(VideoPlayerActivity.class, nextStarted(VideoPlayerActivity.class));

        // with no connection the spinner stops, and the next press asks again
        server.setReachable(false);
        video.findViewById(R.id.playButton).performClick();
        // With server unreachable, the loading spinner must not stay visible after the press.
        waitFor(() -> video.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        server.setReachable(true);
        video.findViewById(R.id.playButton).performClick();
        final ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.video));
        // After the second press the path comes from server; the file expected is
        // /video/2_501.3gp.
        waitFor(() -> view.getVideoPath() != null);
        assertEquals(server.url() + "/video/2_501.3gp", view.getVideoPath());
        // START means the view was told to begin playback.
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        // the device's player for that file: 42 s long, prepared, then at 0:15 reports its buffer
        MediaPlayer player = new MediaPlayer();
        // Registers a 42000 ms length for the same path the view holds, before the player is
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.getVideoPath()), new MediaInfo(42000, 0));
        player.setDataSource(view.getVideoPath());
        player.prepare();
        player.start();
        // The test plays the part of the view's own player: it prepares a MediaPlayer itself and
        // hands it to the activity's prepared listener.
        view.getOnPreparedListener().onPrepared(player);
        shadowOf(player).setCurrentPosition(15000);
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player, "mOnBufferingUpdateListener")).onBufferingUpdate(player, 60);
        // At 15000 ms the elapsed label reads 00:15, and the remaining 42000 − 15000 = 27000 ms
        // read as 00:27.
        assertEquals("00:15", text(video.getWindow().getDecorView(), R.id.timeFromStart));
        assertEquals("00:27", text(video.getWindow().getDecorView(), R.id.timeToEnd));
    }

    // ---- helpers

    /** Logs in as account 1 and starts the app from its launcher, which signs in with the saved session. */
    private void signIn() throws Exception {
        logIn(1);
        start(AuthorizationActivity.class, null);
        // Sign-in is complete once the app holds the signed-in user's info.
        waitFor(() -> ApplicationData.getInstance().getMyUserInfo() != null);
    }

    /** The next activity the app started of this class, skipping others. */
    private Intent nextStarted(Class<?> activity) {
        // Each intent read is removed from the record, so skipped ones are gone for later calls;
        // when none matches, the record runs out, the read returns null, and the test fails on
        // getComponent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(activity.getName()))
            intent = shadowOf(app).getNextStartedActivity();
        return intent;
    }

    /** Runs the long-poll service as the device does after startService, until it holds a long-poll key. */
    private void startLongPoll() throws Exception {
        // Only onCreate is called. A non-empty long-poll key shows the service has finished its
        // first key request.
        Robolectric.buildService(LongPollService.class).create();
        waitFor(() -> !SettingsService.getLongPollKey().isEmpty());
    }

    /** Whether the app started the long-poll service since the last look; takes all started services. */
    private boolean longPollStarted() {
        boolean started = false;
        // Reads until the record is empty, so the result covers every start since the last call
        // and leaves none behind. Intents without a component are passed over.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            started |= service.getComponent() != null && service.getComponent().getClassName().equals(LongPollService.class.getName());
        return started;
    }

    /** Opens the conversation with the account from the dialog list, as a tap on its row does. */
    private DialogActivity openConversation(int uid) throws Exception {
        DialogListActivity dialogs = start(DialogListActivity.class, new Intent());
        final ListView list = (ListView) dialogs.findViewById(R.id.dialogsListView);
        waitFor(() -> row(list, name(uid)) != null);
        View row = row(list, name(uid));
        list.performItemClick(row, list.getPositionForView(row), 0);
        final DialogActivity conversation = start(DialogActivity.class, nextStarted(DialogActivity.class));
        waitFor(() -> find(conversation.messagesList, "Are you coming tonight?") != null);
        return conversation;
    }

    /** Sends a message as the account, as its own app would; the new mid. */
    private int send(int uid, String... params) {
        // The params go in pairs of key and value: ("uid", "2", "message", "Hi") gives {uid=2,
        // message=Hi}, sent as that account. A repeated key keeps its last value.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        // optInt yields 0 when the answer has no numeric "response".
        return server.call(uid, "messages.send", map).optInt("response");
    }

    private String name(int uid) {
        Account account = server.accounts.get(uid);
        // First and last name joined by one space, the form the list titles and the notification
        // titles use.
        return account.firstName + " " + account.lastName;
    }

    private String deviceToken(int uid) {
        // Read under server's lock like the other reads of its state, since the token changes on
        // other threads while the test polls it.
        synchronized (server) {
            return server.accounts.get(uid).deviceToken;
        }
    }

    private Message lastMessage(int from, String body) {
        // Scans in stored order and returns the first message from that sender with that exact
        // body, or null.
        synchronized (server) {
            for (Message message : server.messages)
                if (message.from == from && message.body.equals(body))
                    return message;
            return null;
        }
    }

    /** The app's own broadcasts name its package, and their receivers are not exported to other apps. */
    private void assertBroadcastsStayInTheApp() {
        // Only actions with the app's prefix are checked; each must name the app's package, so it
        // reaches no other app's receivers.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction() != null && sent.getAction().startsWith("com.Velrato.VkTalk."))
                assertEquals(sent.getAction(), app.getPackageName(), sent.getPackage());
        // A receiver counts as the app's by its first action only, and it must have
        // RECEIVER_NOT_EXPORTED set in its flags.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.intentFilter.countActions() > 0 && receiver.intentFilter.getAction(0).startsWith("com.Velrato.VkTalk."))
                assertTrue(receiver.intentFilter.getAction(0), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the end, so the most recent broadcast of that action is returned, or null
        // when there is none.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /** The intent as a receiver gets it on a device, where a broadcast is written to a Parcel and read back. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start so that reading begins at the first written byte.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Sets the loader used to unparcel the extras, so that the app's parcelable and
            // serializable types can be read back.
            copy.setExtrasClassLoader(LiveTest.class.getClassLoader());
            return copy;
        } finally {
            // The parcel is recycled in finally, whether or not reading it back succeeds.
            parcel.recycle();
        }
    }

    /**
     * Hands a receiver that an activity declares (and registers on itself) that activity as its context, as
     * a device does; Robolectric would hand it a base context shared by all activities.
     */
    @Implements(BroadcastReceiver.class)
    public static class ShadowReceiver extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // An inner class of an activity holds its enclosing instance in the field this$0; when
            // that field's type is an Activity, the enclosing activity becomes the context.
            for (Field field : real.getClass().getDeclaredFields())
                if (field.getName().equals("this$0") && Activity.class.isAssignableFrom(field.getType()))
                    context = ReflectionHelpers.getField(real, "this$0");
            // Any other receiver keeps the context it was handed.
            super.onReceive(context, intent, abort);
        }
    }

    /** The dialog rows on screen, top first. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // Only children that contain a title view count as dialog rows; only children on screen
        // are seen.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.title) != null)
                rows.add(list.getChildAt(i));
        return rows;
    }

    private static View row(ListView list, String title) {
        // The first row on screen whose title equals title exactly, or null; rows scrolled out of
        // view are not searched.
        for (View row : rows(list))
            if (text(row, R.id.title).equals(title))
                return row;
        return null;
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // A missing view gives "", so callers can compare with equals without checking for null; a
        // found view that is not a TextView throws ClassCastException.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** The first TextView under root showing this text, or null. */
    private static View find(View root, String text) {
        // Searches depth-first in child order and matches the whole text exactly.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
