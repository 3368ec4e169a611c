/*
 * Robolectric tests that start the app from a saved login through the launcher activity into the
 * tabbed main screen, then build each tab's activity by hand from the intent its tab spec holds,
 * with the main screen set as its parent. Dialog rows are read through the adapter's static list,
 * which outlives a test and is cleared before each one. Expected counts are worked out from the
 * server's messages while holding the server's lock, and background loading is awaited with
 * polling. The main screen and dialog tab controllers are kept in fields so tests can pause and
 * resume them to force reloads.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.Velrato.VkTalk.Helper.DateHelper;
import com.Velrato.VkTalk.Services.ExecutionThreadService;
import com.Velrato.VkTalk.Services.LongPollService;
import com.Velrato.VkTalk.UI.Authorization.AuthorizationActivity;
import com.Velrato.VkTalk.UI.Contacts.ContactsActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.DialogList.DialogListActivity;
import com.Velrato.VkTalk.UI.DialogList.DialogListPaginationComposerAdapter;
import com.Velrato.VkTalk.UI.Main.MainActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UI.SearchDialog.SearchActivity;
import com.Velrato.VkTalk.UI.Settings.SettingsActivity;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.stub.Model.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen with its tabs and counts, and the dialog list: rows, paging, search, delete. */
@SuppressWarnings("unchecked")
public class DialogListTest extends AppTestBase {

    /**
     * Set by child() only when the dialogs tab is built, so it stays null until dialogList has
     * run.
     */
    private ActivityController<DialogListActivity> controller;
    /**
     * Set by openMain; used to pause and resume the main screen.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void clearSharedList() {
        // The adapter keeps its rows in a static field, so without this reset a test would see the
        // rows of the previous test and rows() could pass before any page had loaded.
        DialogListPaginationComposerAdapter.list = null;
    }

    // ---- 1. the main screen

    @Test
    public void mainScreenHasFourTabsStartsServicesAndShowsCountsFetchedAgainWhenBack() throws Exception {
        MainActivity main = openMain(1);
        String[] tags = {"dialogs", "contacts", "search", "settings"};
        Class<?>[] children = {DialogListActivity.class, ContactsActivity.class, SearchActivity.class, SettingsActivity.class};
        int[] labels = {R.string.dialog_list, R.string.contacts_friends, R.string.contacts_search_friends, R.string.settings};
        // tags, children and labels are parallel arrays, so index i ties a tag to its activity
        // class and title string; they must keep the same length and order.
        for (int i = 0; i < tags.length; i++) {
            assertEquals(children[i].getName(), shadowOf(spec(main, tags[i])).getContentAsIntent().getComponent().getClassName());
            assertEquals(main.getString(labels[i]), ((TextView) indicator(main, tags[i]).findViewById(R.id.title)).getText().toString());
            assertNotNull(((ImageView) indicator(main, tags[i]).findViewById(R.id.icon)).getDrawable());
            // child() builds the activity afresh and also records the dialogs controller.
            Activity child = child(main, tags[i]);
            assertTrue(children[i].isInstance(child));
            assertFalse(child.isFinishing());
        }
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());
        Set<String> started = new HashSet<>();
        // Each getNextStartedService call removes one intent from the queue, so the loop ends at
        // null, and the set ignores order and repeats.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            started.add(service.getComponent().getClassName());
        assertTrue(started.contains(GCMIntentService.class.getName()));
        assertTrue(started.contains(LongPollService.class.getName()));
        assertTrue(started.contains(ExecutionThreadService.class.getName()));

        TextView dialogs = badge(main, "dialogs");
        TextView search = badge(main, "search");
        // Counts arrive in the background, so both badges must be shown before their text is read.
        waitFor(() -> dialogs.getVisibility() == View.VISIBLE && search.getVisibility() == View.VISIBLE);
        // The expected number is counted from the server's messages, so it follows the data rather
        // than a fixed figure.
        assertEquals(String.valueOf(unreadIncoming(1)), dialogs.getText().toString());
        // One pending friend request is expected to show on the search tab.
        assertEquals("1", search.getText().toString());

        // Maria's dialog read and no friend request left: back on the main screen, the counts are fetched again
        synchronized (server) {
            for (Message message : server.messages)
                if (message.from == 2 && message.to == 1)
                    message.read = true;
            server.friendRequests.clear();
        }
        // Pausing then resuming plays a return to the main screen, which should fetch the counts
        // again; with no requests left the search badge must hide.
        mainController.pause().resume();
        waitFor(() -> dialogs.getText().toString().equals(String.valueOf(unreadIncoming(1))) && search.getVisibility() == View.GONE);
    }

    // ---- 2. the dialog list

    @Test
    public void dialogListShowsRowsNewestFirstAndPagesToTheEnd() throws Exception {
        DialogListActivity activity = dialogList(openMain(1));
        ListView list = activity.findViewById(R.id.dialogsListView);
        // The first page holds 20 rows; more than four children are needed because rows 0 to 3 are
        // read below.
        waitFor(() -> rows() == 20 && list.getChildCount() > 4);

        View chat = list.getChildAt(0);
        assertEquals("Weekend trip", text(chat, R.id.title));
        assertEquals("I'll bring the tent", text(chat, R.id.body));
        // The date is formatted by the app's own helper, so no locale-dependent string is written
        // here.
        assertEquals(DateHelper.Instance.getReadableDate(dialog(0).time), text(chat, R.id.date));
        assertEquals(R.drawable.dialog_list_unread, shadowOf(chat.getBackground()).getCreatedFromResId());
        // Index 0 of getCompoundDrawables is the left drawable, which must be set on this row's
        // title.
        assertNotNull(((TextView) chat.findViewById(R.id.title)).getCompoundDrawables()[0]);
        // The avatar tag joins the photos of members 2, 3 and 4 with "|", in that order.
        assertEquals(photo(2) + "|" + photo(3) + "|" + photo(4), chat.findViewById(R.id.avatar).getTag());

        View maria = list.getChildAt(1);
        assertEquals("Maria Ivanova", text(maria, R.id.title));
        assertEquals("Are you coming tonight?", text(maria, R.id.body));
        assertEquals(R.drawable.dialog_list_unread, shadowOf(maria.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, maria.findViewById(R.id.online).getVisibility());
        ImageView avatar = maria.findViewById(R.id.avatar);
        assertEquals(photo(2), avatar.getTag());
        // The tag is set at once, but the bitmap arrives later.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);

        View sergey = list.getChildAt(3);
        assertEquals("Sergey Volkov", text(sergey, R.id.title));
        assertEquals("See you at the meeting", text(sergey, R.id.body));
        assertEquals(R.drawable.dialog_list_normal, shadowOf(sergey.getBackground()).getCreatedFromResId());
        // INVISIBLE keeps the indicator's space in the row, unlike GONE.
        assertEquals(View.INVISIBLE, sergey.findViewById(R.id.online).getVisibility());

        // One footer stays while more pages may come.
        assertEquals(1, list.getFooterViewsCount());
        // the second page, shorter than 20, is the last: paging ends with it, with no third page asked for
        DialogListPaginationComposerAdapter adapter = ReflectionHelpers.getField(activity, "adapter");
        // Selecting the last row of the first page asks for the next page.
        list.setSelection(19);
        // Runs the paused main looper for 50 ms of simulated time so the scroll callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Polls for up to 200 × 50 ms = 10 s until the adapter's resList is set.
        for (int i = 0; i < 200 && adapter.resList == null; i++)
            Thread.sleep(50);
        // Holding the server lock while checking keeps anything else that locks on the server from
        // changing its data until the footer check has passed.
        synchronized (server) {
            waitFor(() -> rows() == 26);
            assertEquals(0, list.getFooterViewsCount());
        }
        // A second selection at the new last row checks that no third page is asked for: the
        // footer stays gone and the count stays at 26.
        list.setSelection(25);
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(26, rows());
        Set<Integer> uids = new HashSet<>();
        for (int i = 0; i < rows(); i++) {
            uids.add(dialog(i).getUid());
            if (i > 0)
                assertTrue(dialog(i - 1).time >= dialog(i).time);
        }
        // 26 distinct uids rule out the same page being added twice, and the time check above
        // spans the join between pages.
        assertEquals(26, uids.size());
    }

    @Test
    public void pagingAfterReturningToTheListLoadsTheSecondPageAgain() throws Exception {
        DialogListActivity activity = dialogList(openMain(1));
        ListView list = activity.findViewById(R.id.dialogsListView);
        waitFor(() -> rows() == 20 && list.getChildCount() > 0);
        list.setSelection(19);
        waitFor(() -> rows() == 26);
        list.setSelection(25);
        waitFor(() -> list.getFooterViewsCount() == 0);

        // back from a conversation the list reloads its first page, then pages on from the second
        List<Dialog> shown = DialogListPaginationComposerAdapter.list;
        controller.pause().resume();
        // Reaching 26 again shows paging restarts from the second page after the reload.
        waitFor(() -> DialogListPaginationComposerAdapter.list != shown && rows() == 26);
    }

    @Test
    public void firstPageReachesTheListTogetherWithItsNotification() throws Exception {
        MainActivity main = openMain(1);
        DialogListActivity activity;
        // The lock is held while the tab is built, so server work that needs it waits until setup
        // has returned.
        synchronized (server) {
            activity = dialogList(main);
        }
        ListView list = activity.findViewById(R.id.dialogsListView);
        // the page has come, the UI thread has not run since: the list still counts what its ListView was told
        for (int i = 0; i < 200 && running(VKRequest.class); i++)
            Thread.sleep(50);
        // Both counts must agree, or ListView would detect that its adapter changed without
        // notice.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitFor(() -> rows() == 20 && list.getChildCount() > 4);
    }

    // ---- 3. search dialogs

    @Test
    public void searchListsMatchingDialogsAndOpensTheChosenOne() throws Exception {
        DialogListActivity activity = dialogList(openMain(1));
        ((EditText) activity.findViewById(R.id.searchBar)).setText("ser");
        ListView found = activity.findViewById(R.id.typedSearchListView);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dialogsListView).getVisibility());
        waitFor(() -> found.getChildCount() == 1);
        assertEquals("Sergey Volkov", text(found.getChildAt(0), R.id.friend_name));

        // Position 0 and id 0 select the single match.
        found.performItemClick(found.getChildAt(0), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<UserProfileParcelable> profiles = open.getParcelableArrayListExtra("userProfile");
        // The opened conversation must carry account 3's profile first.
        assertEquals(3, profiles.get(0).uid);
        DialogActivity dialog = start(DialogActivity.class, open);
        assertFalse(dialog.isFinishing());
        assertEquals("Sergey Volkov", text(dialog.getWindow().getDecorView(), R.id.backToDialogListTextView));
    }

    // ---- 4. delete a dialog

    @Test
    public void deleteAfterConfirmRemovesDialogHereAndOnServerCancelKeepsIt() throws Exception {
        DialogListActivity activity = dialogList(openMain(1));
        ListView list = activity.findViewById(R.id.dialogsListView);
        waitFor(() -> rows() == 20 && list.getChildCount() > 4);

        // Cancelling on row 1 must keep it, while confirming on row 3 removes it, so the count
        // goes from 20 to 19.
        longPressDelete(list, 1, DialogInterface.BUTTON_NEGATIVE);
        longPressDelete(list, 3, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows() == 19);
        // The row below moves up into the freed position.
        waitFor(() -> text(list.getChildAt(3), R.id.title).equals("Dmitry Kozlov"));
        assertEquals("Maria Ivanova", text(list.getChildAt(1), R.id.title));
        // No personal messages with account 3 stay visible to account 1, while those with account
        // 2 are untouched.
        assertEquals(0, visibleWith(1, 3));
        assertTrue(visibleWith(1, 2) > 0);

        // a chat goes by its chat_id
        longPressDelete(list, 0, DialogInterface.BUTTON_POSITIVE);
        // With the chat at row 0 gone, the former second row moves to the top.
        waitFor(() -> text(list.getChildAt(0), R.id.title).equals("Maria Ivanova"));
        synchronized (server) {
            for (Message message : server.messages)
                if (message.chatId == 7)
                    assertTrue(message.deletedFor.contains(1));
        }
    }

    // ---- helpers

    /** Starts the app with a saved session of the account, as on a device, and opens the main screen it starts. */
    private MainActivity openMain(int uid) throws Exception {
        // Saves a session for the account before the launcher starts.
        logIn(uid);
        AuthorizationActivity launcher = start(AuthorizationActivity.class, null);
        Intent[] main = new Intent[1];
        // A one-slot array lets the lambda store its result; it drains the launcher's started
        // activities until one targets MainActivity.
        waitFor(() -> {
            for (Intent next; main[0] == null && (next = shadowOf(launcher).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().equals(MainActivity.class.getName()))
                    main[0] = next;
            return main[0] != null;
        });
        // setup() runs create, start and resume with the launcher's intent.
        mainController = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        return mainController.get();
    }

    /** The tab's activity, started as the tab host starts it. */
    private Activity child(MainActivity main, String tag) throws Exception {
        Intent content = shadowOf(spec(main, tag)).getContentAsIntent();
        // The class named in the tab's intent is loaded and checked to be an Activity.
        ActivityController<? extends Activity> child = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content);
        // Setting mParent makes getParent() return the main screen, as it would inside a real tab
        // host.
        ReflectionHelpers.setField(child.get(), "mParent", main);
        // The controller is recorded before setup so tests can later pause and resume it.
        if (tag.equals("dialogs"))
            controller = (ActivityController<DialogListActivity>) child;
        return child.setup().get();
    }

    private DialogListActivity dialogList(MainActivity main) throws Exception {
        return (DialogListActivity) child(main, "dialogs");
    }

    private static TabHost.TabSpec spec(MainActivity main, String tag) {
        return shadowOf(main.getTabHost()).getSpecByTag(tag);
    }

    private static View indicator(MainActivity main, String tag) {
        return shadowOf(spec(main, tag)).getIndicatorAsView();
    }

    private static TextView badge(MainActivity main, String tag) {
        return indicator(main, tag).findViewById(R.id.notify);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int rows() {
        // Returns 0 while the list is null, so waiting conditions stay safe before the first page.
        return DialogListPaginationComposerAdapter.list == null ? 0 : DialogListPaginationComposerAdapter.list.size();
    }

    private static Dialog dialog(int position) {
        return DialogListPaginationComposerAdapter.list.get(position);
    }

    private String photo(int uid) {
        return server.accounts.get(uid).photo;
    }

    /** Long-presses the row, chooses the context menu's delete item and answers the question. */
    private void longPressDelete(ListView list, int position, int button) {
        // getChildAt counts only visible children, so the position is offset by the first visible
        // one.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getContext().getString(R.string.dialog_longclick_delete), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming must open a new dialog, not reuse the menu.
        assertTrue(question != menu);
        question.getButton(button).performClick();
    }

    /** Incoming unread messages the account sees on the stand-in. */
    private int unreadIncoming(int uid) {
        int count = 0;
        synchronized (server) {
            for (Message message : server.messages)
                if (message.from != uid && !message.read
                        && !message.deletedFor.contains(uid) && (message.to == uid || message.chatId != 0 && server.chats.get(message.chatId).members.contains(uid)))
                    count++;
        }
        return count;
    }

    /** Personal messages between the two that the first still sees on the stand-in. */
    private int visibleWith(int uid, int other) {
        int count = 0;
        synchronized (server) {
            for (Message message : server.messages)
                if (message.chatId == 0 && !message.deletedFor.contains(uid)
                        && (message.from == uid && message.to == other || message.from == other && message.to == uid))
                    count++;
        }
        return count;
    }
}
