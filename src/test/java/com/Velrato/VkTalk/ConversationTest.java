/*
 * Tests the conversation screen against the server that AppTestBase starts: loading and paging the
 * history, sending text, photos from the camera and the gallery and a map position, selecting,
 * deleting and recovering messages, opening attachments, and reacting to long-poll events. Each
 * test opens a conversation the way a user does, through the authorization screen and a tap in the
 * dialog list, keeps its ActivityController so it can pause and resume the screen, and then
 * compares the rows on screen with the server's stored messages. The server's data is read under
 * its lock, and results from other screens are handed back by hand with away and back.
 */
package com.Velrato.VkTalk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Velrato.VkTalk.Services.LongPollBroadcasts;
import com.Velrato.VkTalk.UI.Authorization.AuthorizationActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.Dialog.PickLocationActivity;
import com.Velrato.VkTalk.UI.DialogList.DialogListActivity;
import com.Velrato.VkTalk.UI.DialogList.DialogListPaginationComposerAdapter;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UIBase.CheckableLinearLayout;
import com.Velrato.VkTalk.UIBase.DynamicalListView;
import com.Velrato.VkTalk.VkApi.Base.HttpClientFactory;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.stub.Model.Message;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.ExecutionContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation screen: history and paging, send, photo and location attachments, delete, viewing attachments. */
public class ConversationTest extends AppTestBase {

    /**
     * Set by open for the opened conversation; away, back and the pause tests use it to move the
     * screen through its life cycle.
     */
    private ActivityController<DialogActivity> controller;
    private DialogActivity activity;
    /**
     * The message list of the opened conversation, which rows and row read their views from.
     */
    private DynamicalListView list;

    /**
     * These static lists and attachments live on between tests, so each test starts with none.
     */
    @Before
    public void clearSharedState() {
        DialogPaginationListAdapter.list = null;
        DialogListPaginationComposerAdapter.list = null;
        DialogActivity.attaches.clear();
    }

    // ---- 1. read a conversation

    @Test
    public void opensLatestPageMarksItReadAndPagesUpToTheFirstMessage() throws Exception {
        // The server's message object itself, so the assertion after opening sees the read flag
        // the server set.
        Message unread = last(2, 1);
        assertFalse(unread.read);
        open(2);
        // The first page holds 20 messages.
        assertEquals(20, DialogPaginationListAdapter.list.size());
        assertEquals("Maria Ivanova", text(activity, R.id.backToDialogListTextView));
        List<View> rows = rows();
        // Rows run oldest to newest from top to bottom, so the last row is the newest message.
        View newest = rows.get(rows.size() - 1);
        assertEquals(unread.body, text(newest, R.id.leftTextView));
        // A message from the peer shows in the left bubble only, its right bubble gone.
        assertEquals(View.GONE, newest.findViewById(R.id.rightMessageLinear).getVisibility());
        assertEquals("Look what Sergey wrote", text(rows.get(rows.size() - 2), R.id.leftTextView));
        assertEquals(View.VISIBLE, row("The report and the map are attached").findViewById(R.id.rightMessageLinear).getVisibility());
        // Opening the conversation marked the peer's newest message as read on the server.
        assertTrue(unread.read);

        // Entry 0 of the history response is the total message count, which must exceed one page
        // for paging to be tested.
        int total = history(1, 2, 0).getInt(0);
        assertTrue(total > 20);
        // Scrolling to the top loads the older pages; while one loads the list has a header view,
        // so all are in once the size equals the total and no header remains.
        list.setSelection(0);
        waitFor(() -> DialogPaginationListAdapter.list.size() == total && list.getHeaderViewsCount() == 0);
        // Loading prepends rows and moves the position, so the list is scrolled to the top once
        // more before the first row is read.
        list.setSelection(0);
        idle();
        // Offset total - 1 in newest-first order is the oldest message, which must be the top row.
        assertEquals(history(1, 2, total - 1).getJSONObject(1).getString("body"), text(rows().get(0), R.id.leftTextView));
    }

    /**
     * Chat 7, opened as -7: the header shows the title, the edit button the member count, and each
     * author's row carries that author's avatar.
     */
    @Test
    public void groupChatShowsTitleMemberCountAndEachAuthorsAvatar() throws Exception {
        open(-7);
        assertEquals("Weekend trip ", text(activity, R.id.backToDialogListTextView));
        assertEquals("3", text(activity, R.id.chatEditButton));
        assertEquals(View.GONE, activity.findViewById(R.id.avatarRight).getVisibility());
        for (int author : new int[]{2, 3, 4}) {
            Message message = last(author, -7);
            View avatar = row(message.body).findViewById(R.id.leftChatAvatar);
            assertEquals(View.VISIBLE, avatar.getVisibility());
            // The avatar view's tag is the photo URL the server has for the author.
            assertEquals(server.accounts.get(author).photo, avatar.getTag());
        }
        assertEquals(View.GONE, row("Who is coming on Saturday?").findViewById(R.id.leftChatAvatar).getVisibility());
    }

    // ---- 2. send a text message

    @Test
    public void sendShowsTheMessageAtOnceAndDeliversItButSendsNothingWhenEmpty() throws Exception {
        // An empty send must change nothing; a text send shows the row at once, clears the field
        // and reaches the peer.
        open(2);
        int before = count();
        Button send = activity.findViewById(R.id.dialogNewMessageButton);
        send.performClick();
        // Gives a send that should not happen a second to reach the server, so the unchanged count
        // means something.
        Thread.sleep(1000);
        idle();
        assertEquals(before, count());
        assertEquals(20, DialogPaginationListAdapter.list.size());
        EditText text = activity.findViewById(R.id.newMessageEditText);
        text.setText("See you at ten");
        send.performClick();
        waitFor(() -> row("See you at ten") != null);
        // The field is cleared once the row shows, before the server's count is checked.
        assertEquals("", text.getText().toString());
        assertEquals(View.VISIBLE, row("See you at ten").findViewById(R.id.rightMessageLinear).getVisibility());
        waitFor(() -> count() == before + 1);
        // Read from the peer's side, the newest message has out 0, that is, it came in.
        JSONObject received = history(2, 1, 0).getJSONObject(1);
        assertEquals("See you at ten", received.getString("body"));
        assertEquals(0, received.getInt("out"));
    }

    // ---- 3. photos from the camera and the gallery

    @Test
    public void photosFromCameraAndGalleryAreUploadedSavedAndSentWithTheText() throws Exception {
        // Attaches one photo from the camera and one from the gallery; a document without a file
        // is refused; the send uploads both and stores them with the text.
        open(2);
        activity.findViewById(R.id.dialogAttachButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachPopupBox).getVisibility());
        button(activity.findViewById(R.id.attachPopupBox), R.string.dialog_take_photo).performClick();
        // The camera runs as an activity for a result, during which the screen is paused.
        Intent camera = away();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the JPEG to the path the app put in EXTRA_OUTPUT, which is where a camera leaves
        // its picture.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 48, Color.RED);
        back(camera, Activity.RESULT_OK, null);

        ViewGroup previews = activity.findViewById(R.id.attachesLinearLayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachBox).getVisibility());
        // The gallery button sits among the attachment previews once one attachment exists.
        button(previews, R.string.dialog_gallery_photo).performClick();
        Intent chooser = away();
        // The app starts a chooser that wraps the GET_CONTENT request for images.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        File picked = picture(new File(app.getFilesDir(), "DCIM/beach.jpg"), 40, 80, Color.BLUE);
        Gallery.path = picked.getPath();
        // Registers Gallery under the media authority, so the returned content URI resolves to the
        // file path set above.
        Robolectric.setupContentProvider(Gallery.class, "media");
        back(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Counts the previews that have a remove button, which only attachment previews have; the
        // gallery button has none.
        int shown = 0;
        for (int i = 0; i < previews.getChildCount(); i++)
            shown += previews.getChildAt(i).findViewById(R.id.removeAttach) != null ? 1 : 0;
        assertEquals(2, shown);
        // a picture from a documents provider, which names no file, is not attached
        button(previews, R.string.dialog_gallery_photo).performClick();
        back(away(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A8")));
        // The app reports such a picture with a toast reading error and adds no preview.
        assertEquals("error", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.newMessageEditText)).setText("Two views of the sea");
        activity.findViewById(R.id.dialogNewMessageButton).performClick();
        waitFor(() -> history(2, 1, 0).getJSONObject(1).getString("body").equals("Two views of the sea"));
        JSONArray photos = history(2, 1, 0).getJSONObject(1).getJSONArray("attachments");
        assertEquals(2, photos.length());
        // The camera's 64 x 48 photo is first and the gallery's 40 x 80 photo second, in the order
        // they were attached.
        int[][] sizes = {{64, 48}, {40, 80}};
        for (int i = 0; i < 2; i++) {
            JSONObject photo = photos.getJSONObject(i).getJSONObject("photo");
            assertEquals(1, photo.getInt("owner_id"));
            // Uploaded photos are stored on the server under owner id and photo id joined by an
            // underscore.
            assertTrue(server.photos.containsKey("1_" + photo.getInt("pid")));
            // Downloads the big version from the server and decodes it, so the sizes show which
            // photo each attachment is.
            Bitmap uploaded = BitmapFactory.decodeStream(new URL(photo.getString("src_big")).openStream());
            assertEquals(sizes[i][0], uploaded.getWidth());
            assertEquals(sizes[i][1], uploaded.getHeight());
        }
        idle();
        // After a send the attachment box is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.attachBox).getVisibility());
    }

    // ---- 4. a location

    @Test
    public void pickedMapCentreIsPreviewedAndSentAsCoordinates() throws Exception {
        // Picks a map position in the picker, sees its preview in the attachment box and sends it
        // as geo coordinates.
        open(2);
        activity.findViewById(R.id.dialogAttachButton).performClick();
        button(activity.findViewById(R.id.attachPopupBox), R.string.dialog_location_attach).performClick();
        Intent pick = away();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.625);
        // The picker can read the last known position only with the location permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PickLocationActivity picker = start(PickLocationActivity.class, pick);
        Button select = picker.findViewById(R.id.selectButton);
        // Select stays disabled until the map has been touched.
        assertFalse(select.isEnabled());
        View map = picker.findViewById(R.id.mapView);
        // An ACTION_UP at the middle of the map picks the map's centre.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        assertTrue(select.isEnabled());
        select.performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are passed to the conversation as the platform would
        // on its return.
        back(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachBox).getVisibility());
        View preview = ((ViewGroup) activity.findViewById(R.id.attachesLinearLayout)).getChildAt(0);
        // The preview image's tag is a map URL whose centre is the picked latitude and longitude.
        assertTrue(((String) preview.findViewById(R.id.image).getTag()).contains("center=55.75,37.625"));

        ((EditText) activity.findViewById(R.id.newMessageEditText)).setText("Meet me here");
        activity.findViewById(R.id.dialogNewMessageButton).performClick();
        waitFor(() -> history(2, 1, 0).getJSONObject(1).getString("body").equals("Meet me here"));
        // The server stores the position as latitude and longitude separated by a space.
        assertEquals("55.75 37.625", history(2, 1, 0).getJSONObject(1).getJSONObject("geo").getString("coordinates"));
    }

    // ---- 5. select, delete, recover (on the server too), cancel

    @Test
    public void selectedMessagesAreDeletedAfterConfirmingRecoveredOnTheServerAndCancelClearsSelection() throws Exception {
        // Selecting a bubble shows the bar, cancel clears it; two selected messages are deleted
        // after the question, then recovered, on screen and on the server.
        open(2);
        View bar = activity.findViewById(R.id.deleteResendLinearBox);
        CheckableLinearLayout mine = row("Great shots!").findViewById(R.id.rightMessageLinear);
        mine.performClick();
        assertTrue(mine.isChecked());
        // Shadow data of the background tells which drawable resource it came from: the selected
        // outgoing one here.
        assertEquals(R.drawable.dialog_message_out_selected, shadowOf(mine.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.findViewById(R.id.cancelButton).performClick();
        assertFalse(mine.isChecked());
        // Cancel puts the normal outgoing background back.
        assertEquals(R.drawable.dialog_message_out_normal, shadowOf(mine.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, bar.getVisibility());

        // The server's objects for both messages, so their deletedFor sets can be checked later.
        Message great = last(1, 2, "Great shots!");
        Message sergey = last(2, 1, "Look what Sergey wrote");
        row("Great shots!").findViewById(R.id.rightMessageLinear).performClick();
        CheckableLinearLayout theirs = row("Look what Sergey wrote").findViewById(R.id.leftMessageLinear);
        theirs.performClick();
        assertEquals(R.drawable.dialog_message_in_selected, shadowOf(theirs.getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.deleteButton).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The question ends with the number of selected messages in parentheses, here 2.
        assertTrue(shadowOf(question).getMessage().toString().endsWith("(2)"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 20 rows less the 2 deleted gives 18, and the bar hides once the deletion is done.
        waitFor(() -> DialogPaginationListAdapter.list.size() == 18 && bar.getVisibility() == View.GONE);
        assertNull(row("Great shots!"));
        assertNull(row("Look what Sergey wrote"));
        synchronized (server) {
            // A deletion hides a message only for the account that made it: uid 1 is in both sets,
            // uid 2 in neither.
            assertTrue(great.deletedFor.contains(1) && sergey.deletedFor.contains(1));
            assertFalse(great.deletedFor.contains(2) || sergey.deletedFor.contains(2));
        }

        row("I'm here").findViewById(R.id.rightMessageLinear).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A new selection shows the bar, whose recover button brings the deleted messages back.
        button(bar, R.string.dialog_recover).performClick();
        idle();
        // Recovery shows the 20 rows again at once; the server's change follows in the background,
        // hence the wait below.
        assertEquals(20, DialogPaginationListAdapter.list.size());
        assertTrue(row("Great shots!") != null && row("Look what Sergey wrote") != null);
        waitFor(() -> {
            synchronized (server) {
                return great.deletedFor.isEmpty() && sergey.deletedFor.isEmpty();
            }
        });
    }

    // ---- 6. view attachments

    @Test
    public void photoOpensTheViewerOnItsBigUrlPlaceOpensTheMapAndForwardedMessageShowsItsAuthor() throws Exception {
        // Opened as uid 2 with uid 1, so the photos sent by uid 1 show in the right container of
        // this viewer.
        open(2, 1);
        ViewGroup photos = row("Here are the photos from Saturday").findViewById(R.id.rightAttachmentContainer);
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(0).findViewById(R.id.image).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is given the photo's big URL as photo_source and loads it in its web view.
        String big = server.url() + "/photo/p301_big.png";
        assertEquals(big, viewer.getStringExtra("photo_source"));
        ImageViewActivity image = start(ImageViewActivity.class, viewer);
        assertEquals(big, shadowOf((WebView) image.findViewById(R.id.webViewBig)).getLastLoadedUrl());

        View place = ((ViewGroup) row("I'm here").findViewById(R.id.leftAttachmentContainer)).getChildAt(0);
        assertEquals(activity.getString(R.string.dialog_map), text(place, R.id.title));
        place.findViewById(R.id.image).performClick();
        Intent geo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // Tapping the map opens a geo URI with the place's latitude and longitude.
        assertEquals("geo:55.7539,37.6208", geo.getDataString());

        // A forwarded message shows its original author and text inside the row.
        View forwarded = row("Look what Sergey wrote").findViewById(R.id.forwarded);
        assertEquals("Sergey Volkov", text(forwarded, R.id.name));
        assertEquals("The meeting is moved to Friday.", text(forwarded, R.id.message));
    }

    /**
     * A place in an outgoing message is shown on the right and opens the same geo URI.
     */
    @Test
    public void ownPlaceMessageShowsTheMapThatOpensThePlace() throws Exception {
        open(2);
        View place = ((ViewGroup) row("I'm here").findViewById(R.id.rightAttachmentContainer)).getChildAt(0);
        assertEquals(activity.getString(R.string.dialog_map), text(place, R.id.title));
        place.findViewById(R.id.image).performClick();
        assertEquals("geo:55.7539,37.6208", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ---- faults the jobs rest on

    @Test
    public void forwardedMessageOfAnUnknownAccountLeavesTheSenderBlank() throws Exception {
        // Points the forwarded message at uid 999, which has no account, so the lookup of its
        // author returns no one.
        synchronized (server) {
            last(2, 1, "Look what Sergey wrote").fwd.getJSONObject(0).put("uid", 999);
        }
        // Array element written by the interceptor's lambda, which cannot assign to a local.
        boolean[] answered = {false};
        // Marks any HTTP response to a request whose URI asks for uids=999, showing the author
        // lookup has been answered.
        HttpResponseInterceptor unknownSender = (response, context) -> answered[0] |=
                ((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri().contains("uids=999");
        HttpClientFactory.getThreadSafeClient().addResponseInterceptor(unknownSender);
        try {
            open(2);
            waitFor(() -> answered[0]);
            // Leaves the app time to handle that answer before the row is read.
            Thread.sleep(200);
            View forwarded = row("Look what Sergey wrote").findViewById(R.id.forwarded);
            assertEquals("", text(forwarded, R.id.name));
            assertEquals("The meeting is moved to Friday.", text(forwarded, R.id.message));
        } finally {
            // Removed in finally so later tests do not run with this interceptor on the shared
            // client.
            HttpClientFactory.getThreadSafeClient().removeResponseInterceptorByClass(unknownSender.getClass());
        }
    }

    @Test
    public void afterThePausedScreenComesBackItShowsTheHistoryAndSends() throws Exception {
        open(2);
        // A full pause, stop, restart, start and resume cycle; the screen must still show its
        // history and send afterwards.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> DialogPaginationListAdapter.list != null && row("Are you coming tonight?") != null);
        ((EditText) activity.findViewById(R.id.newMessageEditText)).setText("Back again");
        activity.findViewById(R.id.dialogNewMessageButton).performClick();
        waitFor(() -> row("Back again") != null && history(2, 1, 0).getJSONObject(1).getString("body").equals("Back again"));
    }

    @Test
    public void textlessPhotoMessageIsSentAPhotoThatFailsToUploadStopsTheSendAndARefusedMessageIsTakenBack() throws Exception {
        open(-7);
        activity.findViewById(R.id.dialogAttachButton).performClick();
        button(activity.findViewById(R.id.attachPopupBox), R.string.dialog_take_photo).performClick();
        Intent camera = away();
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(file, 64, 48, Color.RED);
        back(camera, Activity.RESULT_OK, null);
        // Number of messages stored on the server before any of the sends.
        int before = count();
        EditText text = activity.findViewById(R.id.newMessageEditText);
        Button send = activity.findViewById(R.id.dialogNewMessageButton);

        // the photo is gone before the upload: nothing is sent, the text and the photo stay, the user is told
        assertTrue(file.delete());
        // Clears earlier toasts, so the wait below ends only on the toast of this send.
        ShadowToast.reset();
        text.setText("The tent, packed");
        send.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unknown_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(before, count());
        // The attachment is still queued after the failed upload.
        assertEquals(1, DialogActivity.attaches.size());
        assertEquals("The tent, packed", text.getText().toString());

        // with the photo back and no text, the photo goes alone
        picture(file, 64, 48, Color.RED);
        text.setText("");
        send.performClick();
        waitFor(() -> count() == before + 1);
        Message sent = last(1, -7);
        assertEquals("", sent.body);
        // The message has an empty body and a photo as its first attachment.
        assertEquals("photo", sent.attachments.getJSONObject(0).getString("type"));

        // the server refuses a message to a chat the user was removed from: its row goes, the user is told
        synchronized (server) {
            // Integer.valueOf makes remove take the value 1, not the element at index 1, so uid 1
            // leaves the members.
            server.chats.get(7).members.remove(Integer.valueOf(1));
        }
        ShadowToast.reset();
        text.setText("Anyone there?");
        send.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unknown_error_message), ShadowToast.getTextOfLatestToast());
        // The row shown at once for the refused message is removed, and the server stores nothing
        // new.
        assertNull(row("Anyone there?"));
        assertEquals(before + 1, count());
    }

    @Test
    public void liveEventsReachTheRowsNextToASentMessageAndThePausedScreenLetsGoOfThemAndThePlayer() throws Exception {
        // Events for other messages must not disturb the row of a message just sent, and pausing
        // the screen must unregister its player receivers.
        open(2);
        ((EditText) activity.findViewById(R.id.newMessageEditText)).setText("On my way");
        activity.findViewById(R.id.dialogNewMessageButton).performClick();
        waitFor(() -> row("On my way") != null && last(1, 2, "On my way") != null);
        // A delete event removes the row of the message it names without touching the row just
        // sent.
        event(LongPollBroadcasts.DELETE_MESSAGE, "messageId", String.valueOf(last(1, 2, "Great shots!").mid));
        assertNull(row("Great shots!"));
        assertTrue(row("On my way") != null);
        // the sent message's own event gives its row the id, so a later delete of it finds the row
        String mid = String.valueOf(last(1, 2, "On my way").mid);
        event(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST, "messageId", mid, "uid", 2);
        // The adapter list is newest first, so entry 0 takes the id carried by the new message
        // event.
        waitFor(() -> mid.equals(DialogPaginationListAdapter.list.get(0).getMessageId()));
        event(LongPollBroadcasts.DELETE_MESSAGE, "messageId", mid);
        assertNull(row("On my way"));

        // each press of play holds one set of player receivers, and leaving the screen lets go of them
        View play = row("Listen to this").findViewWithTag("playButton_1_" + last(2, 1, "Listen to this").mid);
        play.performClick();
        play.performClick();
        Intent progress = new Intent("com.Velrato.VkTalk.AudioPlayer.UPDATE_PROGRESS");
        // Two presses still leave one receiver for the player's progress broadcast.
        assertEquals(1, shadowOf(app).getReceiversForIntent(progress).size());
        // the screen is left right after a send, and an event comes while it is away
        ((EditText) activity.findViewById(R.id.newMessageEditText)).setText("Leaving now");
        activity.findViewById(R.id.dialogNewMessageButton).performClick();
        // The screen pauses right after a send; the send must still reach the server.
        controller.pause();
        // Pausing unregisters the player receivers.
        assertEquals(0, shadowOf(app).getReceiversForIntent(progress).size());
        event(LongPollBroadcasts.DELETE_MESSAGE, "messageId", String.valueOf(last(2, 1, "Listen to this").mid));
        waitFor(() -> last(1, 2, "Leaving now") != null);
    }

    /**
     * A conversation with no messages has no adapter list; the first incoming message must create
     * it and show its row.
     */
    @Test
    public void emptyConversationShowsTheFirstIncomingMessage() throws Exception {
        // Signed in as uid 2, whose conversation with uid 3 is empty.
        logIn(2);
        start(AuthorizationActivity.class, null);
        waitFor(() -> ApplicationData.getInstance().getMyUserInfo() != null);
        UserProfileParcelable sergey = new UserProfileParcelable();
        sergey.uid = 3;
        sergey.firstName = "Sergey";
        sergey.lastName = "Volkov";
        ArrayList<UserProfileParcelable> profiles = new ArrayList<>();
        profiles.add(sergey);
        activity = start(DialogActivity.class, new Intent(app, DialogActivity.class).putExtra("userProfile", profiles));
        list = activity.findViewById(R.id.dialogMessagesListView);
        // No request thread left means the empty history has been loaded.
        waitFor(() -> !running(VKRequest.class));
        assertNull(DialogPaginationListAdapter.list);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "2");
        params.put("message", "Hi Maria, it's Sergey");
        // uid 3 sends on the server itself; the response is the new message's id.
        int mid = server.call(3, "messages.send", params).getInt("response");
        event(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST, "messageId", String.valueOf(mid), "uid", 3);
        waitFor(() -> DialogPaginationListAdapter.list != null && row("Hi Maria, it's Sergey") != null);
    }

    // ---- helpers

    private void open(int peer) throws Exception {
        open(1, peer);
    }

    /** Logs in as viewer as the app does, opens the dialog list and taps the dialog with uid (-chat_id); waits for its history. */
    private void open(int viewer, int peer) throws Exception {
        // Stores the session; the authorization screen then loads the user info, which the test
        // waits for.
        logIn(viewer);
        start(AuthorizationActivity.class, null);
        waitFor(() -> ApplicationData.getInstance().getMyUserInfo() != null);
        DialogListActivity dialogs = start(DialogListActivity.class, new Intent());
        ListView rows = dialogs.findViewById(R.id.dialogsListView);
        int[] at = {-1};
        // Scans the rows on screen for the dialog: the uid must equal |peer|, and a chat (peer
        // below 0) is a dialog whose first profile has an empty last name; peer -7 matches uid 7
        // with no last name.
        waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                Dialog dialog = (Dialog) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i);
                if (dialog != null && dialog.profiles.get(0).uid == Math.abs(peer) && (peer < 0) == dialog.profiles.get(0).lastName.isEmpty())
                    at[0] = i;
            }
            return at[0] >= 0;
        });
        // The position passed is the list position, the visible index plus the first visible
        // position.
        rows.performItemClick(rows.getChildAt(at[0]), rows.getFirstVisiblePosition() + at[0], 0);
        // The controller is kept so the tests can move the screen through its life cycle later.
        controller = Robolectric.buildActivity(DialogActivity.class, shadowOf(dialogs).getNextStartedActivity()).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.dialogMessagesListView);
        // Opening finishes once the history is loaded and at least one message row is on screen.
        waitFor(() -> DialogPaginationListAdapter.list != null && !rows().isEmpty());
    }

    /** A long-poll event (extras as name, value pairs) as the conversation screen's receivers get it on a device. */
    private void event(String action, Object... extras) {
        // The package is set as for a broadcast sent inside the app.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Extras come as name and value pairs; an Integer is stored as int so the receiver's
        // getIntExtra finds it, any other value as a String.
        for (int i = 0; i < extras.length; i += 2)
            if (extras[i + 1] instanceof Integer)
                intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            else
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
        // Delivers the intent straight to the conversation's registered receivers whose filter has
        // the action, with the activity as context, instead of broadcasting it.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
            if (registered.getBroadcastReceiver().getClass().getName().startsWith(DialogActivity.class.getName())
                    && registered.getIntentFilter().hasAction(action))
                registered.getBroadcastReceiver().onReceive(activity, intent);
        // Runs the main looper so the receivers' changes reach the views.
        idle();
    }

    /** The activity started for a result while the screen goes to the background (the screen keeps its state). */
    private Intent away() {
        controller.pause();
        // The last activity started for a result by the conversation.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** That activity answers and the screen comes back. */
    private void back(Intent request, int resultCode, Intent data) {
        // Hands the result to the activity as the platform would, then resumes the screen and lays
        // it out.
        shadowOf(activity).receiveResult(request, resultCode, data);
        controller.resume();
        idle();
    }

    /** The message rows on screen, top to bottom. */
    private List<View> rows() {
        // A layout pass first, so the children match the list's current content.
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.leftMessageLinear) != null)
                rows.add(list.getChildAt(i));
        return rows;
    }

    /** The row showing this text, scrolled into view; null if the conversation has none. */
    private View row(String body) {
        // The list is newest first and the screen shows it oldest at the top: with 20 messages,
        // entry 0 is position header count + 19, at the bottom.
        int count = DialogPaginationListAdapter.list.size();
        for (int i = 0; i < count; i++)
            if (DialogPaginationListAdapter.list.get(i).getPlainTextBody().equals(body))
                list.setSelection(list.getHeaderViewsCount() + count - 1 - i);
        for (View row : rows())
            for (int id : new int[]{R.id.leftTextView, R.id.rightTextView})
                if (row.findViewById(id).isShown() && text(row, id).equals(body))
                    return row;
        return null;
    }

    /** Runs what the main looper has due in the next 50 ms (a layout pass waits for the next frame). */
    private void idle() {
        // The main looper's clock moves by 50 ms and runs the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The viewer's history with peer as [count, message...], newest first, the message at offset. */
    private JSONArray history(int viewer, int peer, int offset) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(peer));
        params.put("offset", String.valueOf(offset));
        params.put("count", "1");
        // Asks as viewer for one message at offset; entry 0 of the response is the count, entry 1
        // the message.
        return server.call(viewer, "messages.getHistory", params).getJSONArray("response");
    }

    /** The stand-in's newest message from author to uid (-chat_id) with this body (any body if none given). */
    private Message last(int author, int to, String... body) {
        synchronized (server) {
            for (int i = server.messages.size() - 1; i >= 0; i--) {
                Message m = server.messages.get(i);
                // A negative to means the chat with id -to; otherwise the recipient must match.
                // The first body given, if any, must match too.
                if (m.from == author && (to < 0 ? m.chatId == -to : m.to == to) && (body.length == 0 || m.body.equals(body[0])))
                    return m;
            }
        }
        // null if the server holds no such message.
        return null;
    }

    /**
     * The number of messages stored on the server, read under its lock.
     */
    private int count() {
        synchronized (server) {
            return server.messages.size();
        }
    }

    private static String text(Object parent, int id) {
        // Looks the view up in the activity or in the given view, whichever was passed.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The button with this label in the view tree. */
    private static View button(View root, int label) {
        // Compares the button's text with the label resolved through its own context.
        if (root instanceof Button && ((Button) root).getText().toString().equals(root.getContext().getString(label)))
            return root;
        // Depth-first over the children; the first match in child order is returned, null if none.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = button(((ViewGroup) root).getChildAt(i), label);
            if (found != null)
                return found;
        }
        return null;
    }
}
