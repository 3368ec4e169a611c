/*
 * Robolectric tests that drive the search tab and the profile card against the fake server kept by
 * the base class, logged in as account 1. Each test starts SearchActivity and waits until its list
 * shows the expected section headers and names. It then taps a row, which captures the
 * UserActivity intent the tab starts and launches that card, and waits for the card to load before
 * pressing its buttons. Finally it checks the server's accounts and friend requests while holding
 * the server's lock. SearchActivity's static request and suggestion lists and VKCache's static
 * cache outlive a test, so tests reset them by reflection.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UI.SearchDialog.SearchActivity;
import com.Velrato.VkTalk.VkApi.Cache.VKCache;
import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.Velrato.VkTalk.stub.Model.FriendRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The search tab (friend requests, suggestions, people search) and the profile card. */
public class SearchProfileTest extends AppTestBase {

    /**
     * Runs before every test, clearing the two static lists before logging in so each test fetches
     * requests and suggestions afresh instead of showing lists kept from the test before.
     */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SearchActivity.class, "friendRequests", null);
        ReflectionHelpers.setStaticField(SearchActivity.class, "friendSuggestions", null);
        logIn(1);
    }

    @Test
    public void friendRequestsAreListedAcceptedAndDeclined() throws Exception {
        // Account 103 sends a request to account 1, so two requesters are listed: account 5 from
        // the server's own data, then account 103.
        server.call(103, "friends.add", map("uid", "1"));
        ActivityController<SearchActivity> tab = Robolectric.buildActivity(SearchActivity.class).setup();
        ListView list = tab.get().findViewById(R.id.searchListView);
        // Expected order is header, requesters, header, suggestions; a header stays even with
        // nothing under it.
        waitForRows(list, "Friend requests", "Dmitry Kozlov", "Irina Fedorova", "Suggestions", "Elena Morozova");

        // The tab must mark the card it starts from a request row as "fromRequest".
        UserActivity dmitry = open(tab.get(), list, "Dmitry Kozlov", "fromRequest");
        waitForProfile(dmitry, 5);
        // A card opened from a request offers accepting and rejecting.
        assertShown(dmitry, R.id.addButton, R.id.rejectButton);
        // Accepting finishes the card once done; only then are the server's friend lists checked.
        dmitry.findViewById(R.id.addButton).performClick();
        waitFor(dmitry::isFinishing);
        // Reads under the server's lock so the check does not interleave with a request still
        // being served.
        synchronized (server) {
            // Accepting makes the friendship both ways, in account 1's list and in account 5's.
            assertTrue(server.accounts.get(1).friends.contains(5));
            assertTrue(server.accounts.get(5).friends.contains(1));
        }
        // Pausing and resuming the tab makes it list again, so the accepted requester drops out.
        tab.pause().resume();
        waitForRows(list, "Friend requests", "Irina Fedorova", "Suggestions", "Elena Morozova");

        UserActivity irina = open(tab.get(), list, "Irina Fedorova", "fromRequest");
        waitForProfile(irina, 103);
        // Rejection finishes the card as well, but adds no friendship.
        irina.findViewById(R.id.rejectButton).performClick();
        waitFor(irina::isFinishing);
        synchronized (server) {
            // The fixture request from account 5 was already accepted, so rejecting account 103
            // leaves no pending request at all.
            assertTrue(server.friendRequests.isEmpty());
            assertFalse(server.accounts.get(1).friends.contains(103));
        }
        tab.pause().resume();
        // Both headers remain even when no requester is left.
        waitForRows(list, "Friend requests", "Suggestions", "Elena Morozova");
    }

    @Test
    public void lastSuggestionIsListedAndAddingSendsRequest() throws Exception {
        // Only the fixture request from account 5 is pending here, and account 6 is the one
        // suggestion.
        SearchActivity tab = start(SearchActivity.class, new Intent());
        ListView list = tab.findViewById(R.id.searchListView);
        waitForRows(list, "Friend requests", "Dmitry Kozlov", "Suggestions", "Elena Morozova");

        UserActivity elena = open(tab, list, "Elena Morozova", "fromSuggestions");
        waitForProfile(elena, 6);
        // A suggestion card offers adding and writing, not rejecting.
        assertShown(elena, R.id.addButton, R.id.writeMessageButton);
        elena.findViewById(R.id.addButton).performClick();
        waitFor(elena::isFinishing);
        synchronized (server) {
            // The newest request is the last in the list, so adding a suggestion must append a
            // request from 1 to 6 rather than making them friends.
            FriendRequest sent = server.friendRequests.get(server.friendRequests.size() - 1);
            assertEquals(1, sent.from);
            assertEquals(6, sent.to);
            assertFalse(server.accounts.get(1).friends.contains(6));
        }
    }

    @Test
    public void requestsShowWhenTheTabIsOpenedAgainAndAfterAQueryClearedBeforeTheyCame() throws Exception {
        // Rows expected on all three openings of the tab.
        String[] shown = {"Friend requests", "Dmitry Kozlov", "Suggestions", "Elena Morozova"};
        ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class).setup();
        waitForRows(first.get().findViewById(R.id.searchListView), shown);
        // The first tab is fully torn down, so the second opening reuses only what the app kept,
        // not this activity.
        first.pause().stop().destroy();

        // opened again with no profile changed since the last fetch, so none on resume: the lists fetched before show
        SettingsService.setFriendsUpdated(false);
        // A second instance must show the kept lists at once, with the centre spinner hidden.
        SearchActivity again = start(SearchActivity.class, new Intent());
        waitForRows(again.findViewById(R.id.searchListView), shown);
        assertEquals(View.GONE, again.findViewById(R.id.searchCenterProgressbar).getVisibility());
        // the first fetch, with no answer saved before: a query typed and cleared before the lists come
        ReflectionHelpers.setStaticField(SearchActivity.class, "friendRequests", null);
        // Clearing both the settings cache and VKCache's map leaves no saved answer to show, so
        // the lists must come from a fresh fetch.
        SettingsService.clearCache(app);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(VKCache.class, "cache")).clear();
        SearchActivity typed;
        // The start and both edits run while this thread holds the server's lock, the order the
        // comment above relies on; clearing the text must bring back the lists.
        synchronized (server) {
            typed = start(SearchActivity.class, new Intent());
            ((EditText) typed.findViewById(R.id.searchBar)).setText("olga");
            ((EditText) typed.findViewById(R.id.searchBar)).setText("");
        }
        waitForRows(typed.findViewById(R.id.searchListView), shown);
    }

    @Test
    public void requestsAreListedWhenTheSuggestionsCannotBeHad() throws Exception {
        // Every suggestions call now fails with API error 10.
        server.method("friends.getSuggestions", (me, p) -> {
            throw new ApiError(10, "Internal server error");
        });
        // no lists kept or answers saved by an earlier test
        ReflectionHelpers.setStaticField(SearchActivity.class, "friendRequests", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(VKCache.class, "cache")).clear();
        SearchActivity tab = start(SearchActivity.class, new Intent());
        // The requests still show; the suggestions header stays with nothing under it.
        waitForRows(tab.findViewById(R.id.searchListView), "Friend requests", "Dmitry Kozlov", "Suggestions");
    }

    @Test
    public void peopleSearchListsMatchesOpensOneAndShowsNothingForNoMatch() throws Exception {
        SearchActivity tab = start(SearchActivity.class, new Intent());
        EditText searchBar = tab.findViewById(R.id.searchBar);
        ListView typed = tab.findViewById(R.id.typedSearchListView);

        // Typing fills the second list with people-search results and hides the main list.
        searchBar.setText("olga");
        waitForRows(typed, "Olga Sokolova");
        assertEquals(View.GONE, tab.findViewById(R.id.searchListView).getVisibility());
        // The card opened from a search hit must be marked "fromSearch".
        UserActivity olga = open(tab, typed, "Olga Sokolova", "fromSearch");
        waitForProfile(olga, 4);
        assertShown(olga, R.id.addButton, R.id.writeMessageButton);

        // A query matching nobody; the observer is added after it is set, relying on the answer
        // arriving later and changing the adapter.
        searchBar.setText("Nobody Atall");
        final boolean[] answered = {false};
        typed.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                answered[0] = true;
            }
        });
        // Waits until the adapter reports a change, so the empty result is the new answer and not
        // leftover rows.
        waitFor(() -> answered[0]);
        assertEquals(0, typed.getAdapter().getCount());
        assertEquals(Collections.emptyList(), rows(typed));
    }

    @Test
    public void profileFromDialogShowsFriendAndPhonesAndWritesCallsRemoves() throws Exception {
        // Account 3 gets both phone numbers, and a profile parcel copies its name and photo under
        // the lock.
        UserProfileParcelable partner = new UserProfileParcelable();
        synchronized (server) {
            Account sergey = server.accounts.get(3);
            sergey.mobilePhone = "+7 (999) 000-00-03";
            sergey.homePhone = "8 495 123-45-67";
            partner.uid = 3;
            partner.firstName = sergey.firstName;
            partner.lastName = sergey.lastName;
            partner.photo = sergey.photo;
        }
        ArrayList<UserProfileParcelable> profiles = new ArrayList<UserProfileParcelable>(Arrays.asList(partner));
        // The dialog screen takes its partners as a list under "userProfile".
        DialogActivity dialog = start(DialogActivity.class, new Intent(app, DialogActivity.class).putExtra("userProfile", profiles));
        // Tapping the partner's avatar must start a card marked "fromDialog".
        dialog.findViewById(R.id.avatarRight).performClick();
        Intent fromDialog = shadowOf(dialog).getNextStartedActivity();
        assertEquals("fromDialog", fromDialog.getStringExtra("type"));

        UserActivity card = start(UserActivity.class, fromDialog);
        waitForProfile(card, 3);
        // A friend's card offers writing, removing and calling the mobile number, and no add
        // button.
        assertShown(card, R.id.writeMessageButton, R.id.removeButton, R.id.callMobileButton);
        assertEquals(View.GONE, card.findViewById(R.id.addButton).getVisibility());
        // The home-call button stays hidden even though a home number was set.
        assertEquals(View.GONE, card.findViewById(R.id.callHomeButton).getVisibility());
        TextView mobile = card.findViewById(R.id.callMobileButton);
        // The label shows the number without spaces, brackets or dashes: "+7 (999) 000-00-03"
        // becomes "+79990000003".
        assertEquals("Call +79990000003", mobile.getText().toString());

        mobile.performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        // The mobile button dials straight away with ACTION_CALL and a tel: Uri of that number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+79990000003"), call.getData());

        // Writing opens the dialog with account 3 as the first profile and finishes the card.
        card.findViewById(R.id.writeMessageButton).performClick();
        Intent write = shadowOf(card).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), write.getComponent().getClassName());
        ArrayList<UserProfileParcelable> to = write.getParcelableArrayListExtra("userProfile");
        assertEquals(3, to.get(0).uid);
        assertTrue(card.isFinishing());

        // A second card is started from the same dialog intent, to test removal.
        UserActivity again = start(UserActivity.class, fromDialog);
        waitForProfile(again, 3);
        again.findViewById(R.id.removeButton).performClick();
        // Removal ends the friendship on both sides once the card finishes.
        waitFor(again::isFinishing);
        synchronized (server) {
            assertFalse(server.accounts.get(1).friends.contains(3));
            assertFalse(server.accounts.get(3).friends.contains(1));
        }
    }

    // ---- helpers

    private static Map<String, String> map(String key, String value) {
        // One-entry parameter map for a server call.
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }

    /** Section headers and names of the rows the list shows, top to bottom. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.friend_name);
            if (name != null)
                rows.add(name.getText().toString());
            else if (row instanceof TextView)
                rows.add(((TextView) row).getText().toString());
        }
        return rows;
    }

    /**
     * The list must be visible as well as hold the rows.
     */
    private void waitForRows(ListView list, String... expected) throws Exception {
        try {
            waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            fail("rows " + rows(list) + ", expected " + Arrays.asList(expected));
        }
    }

    /** Taps the row of that name and starts the profile card it asks for, checking its type. */
    private UserActivity open(Activity tab, ListView list, String name, String type) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.friend_name);
            if (text != null && text.getText().toString().equals(name)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                Intent intent = shadowOf(tab).getNextStartedActivity();
                assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(type, intent.getStringExtra("type"));
                return start(UserActivity.class, intent);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** Waits for the card to show the account's name and photo instead of its spinner. */
    private void waitForProfile(UserActivity card, int uid) throws Exception {
        Account account = server.accounts.get(uid);
        ImageView avatar = card.findViewById(R.id.avatar);
        waitFor(() -> avatar.getVisibility() == View.VISIBLE && card.findViewById(R.id.avatar_progress).getVisibility() == View.GONE
                && avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 100);
        assertEquals(account.photo, avatar.getTag());
        assertEquals(account.firstName + " " + account.lastName, ((TextView) card.findViewById(R.id.backToDialogListTextView)).getText().toString());
    }

    /**
     * Each failure message is the view's resource entry name, so it names the view that is not
     * shown.
     */
    private static void assertShown(UserActivity card, int... ids) {
        for (int id : ids)
            assertEquals(card.getResources().getResourceEntryName(id), View.VISIBLE, card.findViewById(id).getVisibility());
    }
}
