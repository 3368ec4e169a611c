/*
 * Drives the contacts screen, the friend picker, group-chat creation and editing, and message
 * forwarding end to end, signed in as uid 1 against the server that AppTestBase starts for each
 * test. Each test starts activities, taps their views and runs the main looper through waitFor. It
 * then checks both what the screen shows and what the server holds, reading the server's accounts,
 * chats and messages only while holding its lock. Screens are chained by taking the intent one
 * activity started and starting the next activity from it, which is why choose and createChat
 * return intents. Static caches of the screens are reset first, since they outlive a single test
 * in the same process.
 */
package com.Velrato.VkTalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Velrato.VkTalk.Helper.DateHelper;
import com.Velrato.VkTalk.Helper.FontHelper;
import com.Velrato.VkTalk.UI.ChooseFriend.ChooseFriendActivity;
import com.Velrato.VkTalk.UI.Contacts.ContactsActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.DialogList.DialogListActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.DataStructures.UserContactProfile;
import com.Velrato.VkTalk.stub.Model;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the contacts tab, the friend picker, group chats and forwarding, as Ivan Petrov (uid 1). */
public class ContactsChatTest extends AppTestBase {

    /**
     * Runs after AppTestBase.startServer, so the server, the application and the cleared
     * ApplicationData already exist when the session and the user info are set here.
     */
    @Before
    public void signIn() {
        // The two friend lists are held in static fields, so a list loaded by an earlier test
        // would show at once and skip the load these tests wait for.
        ReflectionHelpers.setStaticField(ContactsActivity.class, "friendsByHint", null);
        ReflectionHelpers.setStaticField(ContactsActivity.class, "friendsByName", null);
        // The conversation's message list is static too; several tests wait for it to go from null
        // to loaded, which only works if it starts as null.
        DialogPaginationListAdapter.list = null;
        DialogActivity.attaches.clear();
        // Tests replace the provider's rows, so each one starts again from the five default
        // contacts.
        PhoneContacts.phones = PhoneContacts.PHONES;
        DateHelper.Initialize(app);   // as the launcher does for the whole process
        FontHelper.Initialize(app);
        // Only stores the token, secret and uid; the user info is set by hand on the next line,
        // because no authorization screen runs in these tests.
        logIn(1);
        ApplicationData.getInstance().setMyUserInfo(profile(1, "Ivan", "Petrov"));
    }

    /**
     * The friends tab loads the friends of uid 1 from the server, groups them, filters them by
     * online state and by the search text, and opens a conversation on a tap.
     */
    @Test
    public void friendsTabListsFiltersAndOpensDialog() throws Exception {
        ContactsActivity contacts = start(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        final ListView list = (ListView) contacts.findViewById(R.id.contactsListView);
        // The list fills from a background load, so the test waits until it has any entry before
        // reading it.
        waitFor(() -> list.getCount() > 0);
        // "Important": the five friends with the most messages exchanged; then all by name, under their letters.
        assertEquals("[Important] Maria Ivanova* Olga Sokolova Sergey Volkov Alexey Orlov* Natalia Lebedeva [A] Alexey Orlov*"
                + " [M] Maria Ivanova* [N] Natalia Lebedeva [O] Olga Sokolova [P] Pavel Novikov [S] Sergey Volkov", outline(list));
        // Position 1 is the first friend under the Important header; its avatar is fetched
        // separately, so the test waits for the image to arrive.
        final ImageView avatar = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.avatar);
        waitFor(() -> avatar.getDrawable() != null);

        // With the online filter on, only the friends marked online (the * in the outline) stay,
        // both in Important and under their letters.
        contacts.findViewById(R.id.onlineButton).performClick();
        assertEquals("[Important] Maria Ivanova* Alexey Orlov* [A] Alexey Orlov* [M] Maria Ivanova*", outline(list));

        // Back to all friends, then the search text narrows the list to names containing the text.
        contacts.findViewById(R.id.friendButton).performClick();
        ((EditText) contacts.findViewById(R.id.searchBar)).setText("ol");
        assertEquals("[Important] Olga Sokolova [O] Olga Sokolova", outline(list));

        // After the filter the list is [Important], friend, [O], friend, so position 3 is the
        // second row of the only friend left, whose uid is 4.
        tap(list, 3);
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), open.getComponent().getClassName());
        // The conversation gets the tapped friend's profile as the first entry of the userProfile
        // list extra.
        assertEquals(4, profiles(open).get(0).uid);

        // Opened again, the screen shows the lists loaded before, its progress bar hidden.
        ContactsActivity again = start(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        // Header Important plus five friends, then six letter headers with one friend each: 1 + 5
        // + 12 = 18 entries, shown from the static lists without a new load.
        assertEquals(View.GONE, again.contactsCenterProgressBar.getVisibility());
        assertEquals(18, ((ListView) again.findViewById(R.id.contactsListView)).getCount());
    }

    /**
     * Syncs the phone's contacts with the server: contacts that have an account show with its uid,
     * the others can be invited by SMS.
     */
    @Test
    public void phoneContactsSyncGroupedAndOpenProfileOrInvite() throws Exception {
        // Registers the provider under the contacts authority, so the app's query of phone numbers
        // reaches PhoneContacts.query.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Gives the device its own number, from which the app takes the prefix for a contact's
        // number that lacks one.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+79990000001");
        ContactsActivity contacts = start(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        // The outline reads: position 0 the entry above the headers, 1 [A], 2 Anna, 3 [B], 4
        // Boris, 5 [M], 6 Maria, 7 Mikhail, 8 [S], 9 Sergey V.
        ListView list = syncContacts(contacts);
        // "79990000003" is completed with the device's own prefix, as sent and as answered.
        assertEquals("Пригласить друга [A] Anna=109 [B] Boris Plumber [M] Maria=2 Mikhail Egorov=104 [S] Sergey V=3", outline(list));
        // Position 9 is the contact saved as 79990000003; with the device number known, it reads
        // +79990000003.
        assertEquals("+79990000003", ((UserContactProfile) list.getItemAtPosition(9)).phone);

        // Position 6 is a contact with an account (uid 2), so the tap opens the profile screen
        // with the profile and the number.
        tap(list, 6);
        Intent profile = shadowOf(contacts).getNextStartedActivity();
        assertEquals(UserActivity.FROM_CONTACTS_TYPE, profile.getStringExtra("type"));
        assertEquals(2, ((UserProfileParcelable) profile.getParcelableExtra("userProfile")).uid);
        assertEquals("+79990000002", profile.getStringExtra("phone"));

        // Position 4 has no account, so its screen is the no-account kind, whose button sends an
        // invite.
        tap(list, 4);
        Intent card = shadowOf(contacts).getNextStartedActivity();
        assertEquals(UserActivity.FROM_CONTACTS_NO_VK_TYPE, card.getStringExtra("type"));
        UserActivity user = start(UserActivity.class, card);
        assertEquals("Boris Plumber", ((TextView) user.findViewById(R.id.backToDialogListTextView)).getText().toString());
        user.findViewById(R.id.inviteButton).performClick();
        // The invite opens the SMS app through ACTION_VIEW with the mms-sms type, the contact's
        // number as address and a body starting with the invite text.
        Intent sms = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+70001112233", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").startsWith(app.getString(R.string.invite)));
    }

    /**
     * Without a device number the same matches are found, but the number without a plus keeps the
     * form it was saved in.
     */
    @Test
    public void phoneContactsSyncOnPhoneThatDoesNotKnowItsOwnNumber() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ListView list = syncContacts(start(ContactsActivity.class, new Intent(app, ContactsActivity.class)));
        assertEquals("Пригласить друга [A] Anna=109 [B] Boris Plumber [M] Maria=2 Mikhail Egorov=104 [S] Sergey V=3", outline(list));
        assertEquals("79990000003", ((UserContactProfile) list.getItemAtPosition(9)).phone);
    }

    /**
     * An empty address book must not break the sync, and a large one with a nameless entry still
     * ends in a full list.
     */
    @Test
    public void phoneContactsSyncWithNoneOrManyContactsAndOneWithoutName() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // The first sync runs over an empty array, so the app has no numbers to look up.
        PhoneContacts.phones = new Object[0][];   // no contacts at all: nothing to look up
        ContactsActivity contacts = start(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        contacts.findViewById(R.id.contactsButton).performClick();
        contacts.findViewById(R.id.syncButton).performClick();

        // A contact saved without a name, 1000 more, then the five above: they go out in two lookups.
        PhoneContacts.phones = new Object[1006][];
        PhoneContacts.phones[0] = new Object[]{20L, "", "+70002223344"};
        for (int i = 1; i <= 1000; i++)
            PhoneContacts.phones[i] = new Object[]{20L + i, "Zoe " + i, "+7100" + (1000000 + i)};
        // The five default contacts are copied to positions 1001 to 1005, after the 1000 generated
        // ones.
        System.arraycopy(PhoneContacts.PHONES, 0, PhoneContacts.phones, 1001, 5);
        final ListView list = syncContacts(contacts);
        // The contacts' accounts arrive later than the list itself, so the test waits until
        // position 8 holds a contact with a profile.
        waitFor(() -> ((UserContactProfile) list.getItemAtPosition(8)).profile != null);
        // The nameless contact adds a space and an empty name, which is why two spaces follow the
        // first entry here; the 1000 generated contacts come last under [Z].
        assertTrue(outline(list).startsWith("Пригласить друга  [A] Anna=109 [B] Boris Plumber [M] Maria=2 Mikhail Egorov=104 [S] Sergey V=3 [Z] Zoe"));
    }

    /**
     * A friend with no messages yet is picked from the new-dialog menu; the conversation must open
     * empty and not close.
     */
    @Test
    public void newDialogWithFriendFromDialogList() throws Exception {
        Model.Account nina = new Model.Account();   // a friend added lately, no messages yet
        nina.uid = 200;
        nina.firstName = "Nina";
        nina.lastName = "Frolova";
        // The server's maps are read and changed by its own threads, so the test changes them only
        // while holding the server's lock, as the helpers below do.
        synchronized (server) {
            server.accounts.put(nina.uid, nina);
            nina.friends.add(1);
            // Friendship is stored on both accounts, so each one's friend list includes the other.
            server.accounts.get(1).friends.add(nina.uid);
        }
        DialogListActivity dialogs = start(DialogListActivity.class, new Intent(app, DialogListActivity.class));
        Intent pick = newFromDialogList(dialogs, R.string.dialog_list_new_menu_to_friend);
        assertEquals(ChooseFriendActivity.CREATE_DIALOG_TYPE, pick.getStringExtra("type"));
        // choose returns the intent the picker started, which here opens the conversation with uid
        // 200.
        final DialogActivity dialog = start(DialogActivity.class, choose(start(ChooseFriendActivity.class, pick), 200));

        assertFalse(dialog.isFinishing());
        assertEquals("Nina Frolova", ((TextView) dialog.findViewById(R.id.backToDialogListTextView)).getText().toString());
        // The list has header views while it loads; once none remain, counting the entries without
        // the footers gives the number of messages, which is 0.
        waitFor(() -> dialog.messagesList.getHeaderViewsCount() == 0);
        assertEquals(0, dialog.messagesList.getCount() - dialog.messagesList.getFooterViewsCount());
    }

    /**
     * Creates a chat with two picked members, a title and a first message, then opens it from the
     * intent that Create started.
     */
    @Test
    public void createGroupChatWithMembersTitleAndFirstMessage() throws Exception {
        Intent open = createChat("Picnic", "Who brings the ball?");
        Model.Chat chat = newestChat();
        Model.Message first = newestMessage();
        assertEquals("Picnic", chat.title);
        // The members are the creator, uid 1, followed by the two picked friends in the order they
        // were added.
        assertEquals(Arrays.asList(1, 2, 3), chat.members);
        assertEquals(chat.chatId, first.chatId);
        assertEquals("Who brings the ball?", first.body);

        DialogActivity dialog = start(DialogActivity.class, open);
        assertFalse(dialog.isFinishing());
        // The chat opens through the same userProfile extra as a conversation, its first profile
        // carrying the chat id as uid.
        assertEquals(chat.chatId, profiles(open).get(0).uid);
        waitFor(() -> DialogPaginationListAdapter.list != null);
        assertEquals("Who brings the ball?", DialogPaginationListAdapter.list.get(0).getPlainTextBody());
    }

    /**
     * With no title the chat is named after its members' first names, and with no message nothing
     * is sent; the screen still opens.
     */
    @Test
    public void createGroupChatWithoutTitleOrMessageOpensAtOnce() throws Exception {
        // Taken before the chat is made, so an unchanged newest message shows that none was sent.
        Model.Message last = newestMessage();
        DialogActivity dialog = start(DialogActivity.class, createChat("", ""));
        assertFalse(dialog.isFinishing());
        assertEquals("Maria, Sergey", newestChat().title);   // named after its members
        assertEquals(last, newestMessage());   // no first message sent
        // The header shows the chat title followed by a space.
        assertEquals("Maria, Sergey ", ((TextView) dialog.findViewById(R.id.backToDialogListTextView)).getText().toString());
    }

    /**
     * A first message the server refuses must not stop the chat from being created and opened; a
     * toast reports the failed send.
     */
    @Test
    public void createGroupChatWhoseFirstMessageIsNotSentOpensItAndSaysSo() throws Exception {
        char[] text = new char[5000];   // longer than a message may be
        Arrays.fill(text, 'a');
        Intent open = createChat("Picnic", new String(text));
        assertEquals(newestChat().chatId, profiles(open).get(0).uid);
        assertEquals("Picnic", newestChat().title);
        waitFor(() -> app.getString(R.string.dialog_send_message_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Edits chat 7: a new title, a new member, a removed member, and a refused removal once
     * another account runs the chat.
     */
    @Test
    public void manageGroupChatRenameAddRemoveAndNoRights() throws Exception {
        DialogListActivity dialogs = start(DialogListActivity.class, new Intent(app, DialogListActivity.class));
        final ListView rows = (ListView) dialogs.findViewById(R.id.dialogsListView);
        // Chats appear in the dialog list as a dialog whose first profile uid is the chat id, here
        // 7.
        waitFor(() -> dialogPosition(rows, 7) >= 0);
        tap(rows, dialogPosition(rows, 7));
        DialogActivity dialog = start(DialogActivity.class, shadowOf(dialogs).getNextStartedActivity());
        dialog.findViewById(R.id.chatEditButton).performClick();
        final CreateChatActivity edit = start(CreateChatActivity.class, shadowOf(dialog).getNextStartedActivity());
        ListView members = (ListView) edit.findViewById(R.id.contactsCreateChatListView);
        // The edit screen's title is the member count followed by the members text, here 3.
        assertEquals("3" + app.getString(R.string.dialog_members), title(edit));

        ((EditText) edit.findViewById(R.id.talkTitle)).setText("Saturday trip");
        edit.findViewById(R.id.editChatTitle).performClick();
        // The toast is the app's title-change message; the server's chat must carry the new title
        // afterwards.
        waitFor(() -> app.getString(R.string.create_chat_title_change_right).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Saturday trip", chat(7).title);

        edit.findViewById(R.id.addUser).performClick();
        // Adding a member goes through the picker; uid 100 is appended to the server's member
        // list.
        choose(start(ChooseFriendActivity.class, shadowOf(edit).getNextStartedActivity()), 100);
        waitFor(() -> title(edit).equals("4" + app.getString(R.string.dialog_members)));
        // Five uids are stored while the title reads 4, so the title's number and the size of the
        // member list differ by one.
        assertEquals(Arrays.asList(1, 2, 3, 4, 100), chat(7).members);

        View row = members.getAdapter().getView(0, null, members);   // a row made for Maria, shown again for Olga
        // Passing the earlier row as the reused view checks that its delete button acts on
        // position 2, the member with uid 4, and not on the position the row was made for.
        members.getAdapter().getView(2, row, members).findViewById(R.id.deleteUser).performClick();
        waitFor(() -> title(edit).equals("3" + app.getString(R.string.dialog_members)));
        assertEquals(Arrays.asList(1, 2, 3, 100), chat(7).members);

        synchronized (server) {
            server.chats.get(7).adminId = 2;   // Maria now runs the chat: Ivan may not remove others
        }
        // The member at position 1 is uid 3, who is not the signed-in account.
        members.getAdapter().getView(1, null, members).findViewById(R.id.deleteUser).performClick();   // Sergey
        waitFor(() -> app.getString(R.string.create_chat_rights_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The refused removal leaves both the server's member list and the title as they were.
        assertEquals(Arrays.asList(1, 2, 3, 100), chat(7).members);
        assertEquals("3" + app.getString(R.string.dialog_members), title(edit));
    }

    /**
     * Selects the newest message of the conversation with uid 100, forwards it to uid 2 and sends
     * it with a text; the server must store the text with the forwarded message attached.
     */
    @Test
    public void forwardSelectedMessageToFriend() throws Exception {
        ArrayList<UserProfileParcelable> alexey = new ArrayList<UserProfileParcelable>(Arrays.asList(profile(100, "Alexey", "Orlov")));
        ActivityController<DialogActivity> source = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("userProfile", alexey)).setup();
        DialogActivity from = source.get();
        waitFor(() -> DialogPaginationListAdapter.list != null);
        String mid = DialogPaginationListAdapter.list.get(0).getMessageId();
        ListView history = from.messagesList;
        // The first entry after the header views is the newest message; clicking its bubble
        // selects it and shows the delete and forward bar.
        history.getAdapter().getView(history.getHeaderViewsCount(), null, history).findViewById(R.id.leftMessageLinear).performClick();
        assertEquals(View.VISIBLE, from.findViewById(R.id.deleteResendLinearBox).getVisibility());
        from.findViewById(R.id.forwardButton).performClick();
        Intent pick = shadowOf(from).getNextStartedActivity();
        source.pause();   // the picker covers the conversation

        Intent open = choose(start(ChooseFriendActivity.class, pick), 2);
        // The conversation opened by the picker carries the selected message's id in the mids
        // extra.
        assertEquals(mid, open.getStringExtra("mids"));
        final DialogActivity to = start(DialogActivity.class, open);
        // The newest message between uid 1 and uid 2 before anything is sent; the new conversation
        // has loaded once its newest row has this id.
        final String newest = String.valueOf(newestBetween(1, 2).mid);
        waitFor(() -> DialogPaginationListAdapter.list != null && newest.equals(DialogPaginationListAdapter.list.get(0).getMessageId()));
        // The forwarded message is only attached to the next send, so it must not show in the
        // conversation as a message of its own.
        for (Message message : DialogPaginationListAdapter.list)
            assertFalse(message.getMessageId().equals(mid));

        ((EditText) to.findViewById(R.id.newMessageEditText)).setText("Look at this");
        to.findViewById(R.id.dialogNewMessageButton).performClick();
        waitFor(() -> newestBetween(1, 2).body.equals("Look at this"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", "1");
        params.put("count", "1");
        // Read as uid 2, the newest message of the history with uid 1; entry 0 of the response is
        // the count, so entry 1 is the message.
        JSONObject seen = server.call(2, "messages.getHistory", params).getJSONArray("response").getJSONObject(1);
        assertEquals("Look at this", seen.getString("body"));
        assertEquals("Happy birthday!", seen.getJSONArray("fwd_messages").getJSONObject(0).getString("body"));
    }

    // ---- helpers

    /** The phone's contacts as the contacts provider gives them: phone data rows (_id, name, number). */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row holds _id, display name and number; a row with another number of values than
         * the projection has columns would make MatrixCursor.addRow throw.
         */
        private static final Object[][] PHONES = {{11L, "Maria", "+79990000002"}, {12L, "Sergey V", "79990000003"},
                {13L, "Boris Plumber", "+70001112233"}, {14L, "Mikhail Egorov", "+79990000104"}, {15L, "Anna", "+79990000109"}};
        static Object[][] phones;   // the rows it gives: PHONES unless a test sets others

        public boolean onCreate() {
            return true;
        }

        /**
         * The cursor takes the caller's projection as its columns, so the rows fit only a query
         * for these three columns.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Other URIs get an empty cursor with the same columns, so a query of other contact
            // data finds nothing.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                for (Object[] phone : phones)
                    cursor.addRow(phone);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Builds the profile the app keeps of an account; the photo is empty, so no image URL is
     * given.
     */
    private static UserProfileParcelable profile(int uid, String firstName, String lastName) {
        UserProfileParcelable profile = new UserProfileParcelable();
        profile.uid = uid;
        profile.firstName = firstName;
        profile.lastName = lastName;
        profile.photo = "";
        return profile;
    }

    /**
     * Conversations and pickers pass profiles as a parcelable list under userProfile.
     */
    private static ArrayList<UserProfileParcelable> profiles(Intent intent) {
        return intent.getParcelableArrayListExtra("userProfile");
    }

    /** Headers as [title]; friends as their row shows them, * for the online mark; contacts by name, =uid when found. */
    private static String outline(ListView list) {
        // Each entry adds a leading space, which the final trim removes from the first one.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Headers are plain strings in the adapter, so a String entry is always a header.
            if (item instanceof String)
                text.append(" [").append(item).append("]");
            else if (item instanceof UserContactProfile)
                text.append(" ").append(((UserContactProfile) item).contactsName)
                        .append(((UserContactProfile) item).profile == null ? "" : "=" + ((UserContactProfile) item).profile.uid);
            else {
                // Friend rows are read from the view the adapter makes for them, because their
                // name and online mark are only visible there.
                View row = list.getAdapter().getView(i, null, list);
                text.append(" ").append(((TextView) row.findViewById(R.id.friend_name)).getText())
                        .append(row.findViewById(R.id.online).getVisibility() == View.VISIBLE ? "*" : "");
            }
        }
        return text.toString().trim();
    }

    private static void tap(ListView list, int position) {
        // The row is built for this position and passed with the position as both position and id,
        // as a tap on a shown row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the dialog list's "new" menu and taps its entry; the picker intent it starts. */
    private static Intent newFromDialogList(DialogListActivity dialogs, int entry) {
        // The new button is found by its label, so the search starts from the window's whole view
        // tree.
        String newButton = dialogs.getString(R.string.write_message);
        withText(dialogs.getWindow().getDecorView(), newButton).performClick();
        // The menu's entries are also found by their label within the menu's own view.
        withText(dialogs.findViewById(R.id.dialogListNewMenu), dialogs.getString(entry)).performClick();
        return shadowOf(dialogs).getNextStartedActivity();
    }

    /**
     * Depth-first search for a text view whose text equals the given one; the first match in child
     * order wins, and null means none.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The phone contacts tab, after its sync: the list of contacts. */
    private ListView syncContacts(ContactsActivity contacts) throws Exception {
        // Switches to the phone contacts tab, then starts the sync there.
        contacts.findViewById(R.id.contactsButton).performClick();
        contacts.findViewById(R.id.syncButton).performClick();
        final ListView list = (ListView) contacts.findViewById(R.id.contactsSyncListView);
        // The sync list gets its adapter only after the lookup has answered, so the test waits for
        // it.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** "New chat" in the dialog list with Maria, Sergey added through the picker, title and first message: what Create opens. */
    private Intent createChat(String title, String message) throws Exception {
        DialogListActivity dialogs = start(DialogListActivity.class, new Intent(app, DialogListActivity.class));
        // The chat entry of the new menu opens the picker; picking uid 2 starts the chat creation
        // screen.
        Intent pick = newFromDialogList(dialogs, R.string.dialog_list_new_menu_chat);
        final CreateChatActivity create = start(CreateChatActivity.class, choose(start(ChooseFriendActivity.class, pick), 2));
        create.findViewById(R.id.addUser).performClick();
        // The add button opens the picker again for the second member, uid 3.
        choose(start(ChooseFriendActivity.class, shadowOf(create).getNextStartedActivity()), 3);
        // Both members are shown once the title reads 2 with the members text.
        waitFor(() -> title(create).equals("2" + app.getString(R.string.dialog_members)));
        ((EditText) create.findViewById(R.id.talkTitle)).setText(title);
        ((EditText) create.findViewById(R.id.talkMessage)).setText(message);
        create.findViewById(R.id.createChat).performClick();
        // A one-element array holds the intent because a lambda can only assign to a captured
        // array's element, not to a local.
        final Intent[] open = new Intent[1];
        // Create starts its activity only after the server has answered, so the intent is polled
        // until one exists.
        waitFor(() -> (open[0] = shadowOf(create).getNextStartedActivity()) != null);
        return open[0];
    }

    /** Waits for the picker's friends, taps the friend uid; what the picker started (null for a broadcast). */
    private Intent choose(ChooseFriendActivity chooser, final int uid) throws Exception {
        final ListView list = (ListView) chooser.findViewById(R.id.contactsChooseListView);
        // The picker loads friends in the background, so the uid may not be in its list at first.
        waitFor(() -> friendPosition(list, uid) >= 0);
        tap(list, friendPosition(list, uid));
        return shadowOf(chooser).getNextStartedActivity();
    }

    /**
     * Only profile entries are checked; headers and other entries are skipped, and -1 means the
     * uid is not listed.
     */
    private static int friendPosition(ListView list, int uid) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof UserProfileParcelable && ((UserProfileParcelable) list.getItemAtPosition(i)).uid == uid)
                return i;
        return -1;
    }

    /**
     * Matches the first profile of each dialog, so for a chat the uid passed is the chat id.
     */
    private static int dialogPosition(ListView list, int uid) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Dialog && ((Dialog) list.getItemAtPosition(i)).profiles.get(0).uid == uid)
                return i;
        return -1;
    }

    private static String title(CreateChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.titleCreateChatTextView)).getText().toString();
    }

    /**
     * The chat as stored on the server, read under its lock.
     */
    private Model.Chat chat(int chatId) {
        synchronized (server) {
            return server.chats.get(chatId);
        }
    }

    /**
     * The chat with the highest id on the server.
     */
    private Model.Chat newestChat() {
        synchronized (server) {
            return server.chats.get(Collections.max(server.chats.keySet()));
        }
    }

    /**
     * The message appended last on the server.
     */
    private Model.Message newestMessage() {
        synchronized (server) {
            return server.messages.get(server.messages.size() - 1);
        }
    }

    /**
     * Scans from the newest message back for one of the two accounts' private messages, in either
     * direction; chat messages, whose chatId is not 0, are skipped.
     */
    private Model.Message newestBetween(int a, int b) {
        synchronized (server) {
            for (int i = server.messages.size() - 1; i >= 0; i--) {
                Model.Message message = server.messages.get(i);
                if (message.chatId == 0 && (message.from == a && message.to == b || message.from == b && message.to == a))
                    return message;
            }
            // null when the two accounts have exchanged no private message.
            return null;
        }
    }
}
