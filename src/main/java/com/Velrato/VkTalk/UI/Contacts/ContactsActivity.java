/*
 * Shows the user's friends in two tabs, all and online, plus a third tab that matches the phone's
 * address book against accounts found by phone number. The friend lists are loaded once into
 * static fields shared by every instance. Each tab switch, search edit or online/offline broadcast
 * rebuilds the friends adapter from those fields, through setListAdapter or setUserOnline. The
 * sync tab fills only after the sync button is tapped: contacts are sent in batches, and each
 * reply regroups all contacts into letter sections via getSyncSortedData. SettingsService marks
 * the app active from onResume until onPause.
 */
package com.Velrato.VkTalk.UI.Contacts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.ContactsSync.PhoneContactsProvider;
import com.Velrato.VkTalk.Helper.ReceiverHelper;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.LongPollBroadcasts;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UIBase.VKActivity;
import com.Velrato.VkTalk.UserActivity;
import com.Velrato.VkTalk.VkApi.DataStructures.UserContactProfile;
import com.Velrato.VkTalk.VkApi.Method.FriendsGetByPhones;
import com.Velrato.VkTalk.VkApi.Method.FriendsGetExecute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ContactsActivity extends VKActivity {

    /**
     * Tab ids, used only by setTab to decide which toggle is checked.
     */
    private static final int TAB_FRIENDS = 0;
    private static final int TAB_ONLINE = 1;
    private static final int TAB_CONTACTS = 2;

    /**
     * Static, so these lists outlive this activity and are shared by every instance; once both are
     * set, a new screen skips the request. setUserOnline changes their entries in place.
     */
    private static ArrayList<UserProfileParcelable> friendsByHint = null;
    private static ArrayList<UserProfileParcelable> friendsByName = null;
    private ListView friendsListView;
    /**
     * Current search text; an empty string filters nothing. It is passed to makeAdapter on every
     * rebuild.
     */
    private String search = "";
    private ToggleButton contactsFriendButton;
    private ToggleButton contactsButton;
    private ToggleButton contactsOnlineButton;
    private ListView contactsSyncListView;
    private LinearLayout contactsSync;
    /**
     * Address-book contacts read by the last sync tap. The reply handlers read this field, so a
     * later tap changes the list they match against.
     */
    private ArrayList<UserContactProfile> userContactProfiles = new ArrayList<UserContactProfile>();
    public ProgressBar contactsCenterProgressBar;


    /**
     * Checks only the toggle for i and unchecks the other two, then rebuilds the list so the new
     * tab shows at once.
     */
    private void setTab(int i) {
        contactsFriendButton.setChecked(i == TAB_FRIENDS);
        contactsButton.setChecked(i == TAB_CONTACTS);
        contactsOnlineButton.setChecked(i == TAB_ONLINE);
        setListAdapter();
    }

    private void setData() {
        // Lists loaded by an earlier instance are shown at once, so this screen's progress bar is
        // hidden without a new request; otherwise a request is sent.
        if ((friendsByHint != null) && (friendsByName != null)) {
            updateCenterProgressBarState();
        } else
            new FriendsGetExecute(this, ApplicationData.getDisplayDensity() > 1.0).setCallback(new FriendsGetExecute.Callback() {

                public void success(final Vector<ArrayList<UserProfileParcelable>> data) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Only the first reply fills the static lists and toggles the progress
                            // bar; a reply that arrives after they are set is dropped. The first
                            // vector element becomes friendsByHint and the last becomes
                            // friendsByName.
                            if (friendsByHint == null && friendsByName == null) {
                                updateCenterProgressBarState();
                                friendsByHint = data.firstElement();
                                friendsByName = data.lastElement();
                                setListAdapter();
                            }
                        }
                    });
                }

                public void fail(final int errorCode, String errorMessage) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Only error codes 1 and 5 produce a message. Any other failure leaves
                            // the progress bar showing and says nothing.
                            if (errorCode == 1) {
                                Toast.makeText(ContactsActivity.this, getString(R.string.unknown_error_message), 2).show();
                            } else if (errorCode == 5) {
                                Toast.makeText(ContactsActivity.this, getString(R.string.authorization_needed_message), 2).show();
                            }
                        }
                    });

                }
            }).execAsync();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app active while this screen is in front; onPause clears the flag before
        // calling the superclass.
        SettingsService.setAppActive(true);
    }

    @Override
    protected void onPause() {
        SettingsService.setAppActive(false);
        super.onPause();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);

        contactsCenterProgressBar = (ProgressBar) findViewById(R.id.contactsCenterProgressbar);

        contactsSyncListView = (ListView) findViewById(R.id.contactsSyncListView);
        contactsSync = (LinearLayout) findViewById(R.id.contactsSync);
        Button syncButton = (Button) findViewById(R.id.syncButton);
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Swaps the sync prompt panel for the list that the replies below will fill.
                contactsSyncListView.setVisibility(View.VISIBLE);
                contactsSync.setVisibility(View.GONE);
                HashMap<String, String> nameAndNumbers = new HashMap<String, String>();
                PhoneContactsProvider cp = new PhoneContactsProvider(ContactsActivity.this);
                // The contacts are read once per tap and sent in phone strings of up to 1000 numbers, one
                // request each. Each reply is kept by its phones string, and the list is rebuilt from all
                // replies so far, matched against the full contact list.
                userContactProfiles = cp.getContacts();
                ArrayList<String> contactNumbers = cp.getPhonesStrings(userContactProfiles);
                final HashMap<String, ArrayList<UserContactProfile>> replies = new HashMap<String, ArrayList<UserContactProfile>>();
                for (final String phones : contactNumbers)
                    new FriendsGetByPhones(ContactsActivity.this, phones, "userId, first_name, last_name, photo, online").setCallback(new FriendsGetByPhones.Callback() {
                        public void success(final ArrayList<UserContactProfile> friendsByPhones) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // This runs on the UI thread, so replies from several batches
                                    // reach the map one at a time. Because each reply replaces the
                                    // entry under its key, a batch answered twice does not add its
                                    // people twice.
                                    replies.put(phones, friendsByPhones);
                                    ArrayList<UserContactProfile> found = new ArrayList<UserContactProfile>();
                                    for (ArrayList<UserContactProfile> reply : replies.values())
                                        found.addAll(reply);
                                    // Each reply builds a whole new adapter and click listener, so
                                    // the list grows as more batches come in.
                                    ContactsListAdapter adapterAB = makeContactsSyncAdapter(userContactProfiles, found);
                                    contactsSyncListView.setAdapter(adapterAB);
                                    contactsSyncListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            UserContactProfile uInfo = (UserContactProfile) contactsSyncListView.getItemAtPosition(position);
                                            // Position 0 is treated as the invite row that
                                            // getSyncSortedData puts first. It opens the SMS app
                                            // with a preset body; if no such app exists, the tap
                                            // does nothing.
                                            if (position == 0) {//Пригласить друга
                                                try {
                                                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                                    sendIntent.putExtra("sms_body", "Try application!");
                                                    sendIntent.setType("vnd.android-dir/mms-sms");
                                                    startActivity(sendIntent);
                                                } catch (ActivityNotFoundException e) {
                                                }
                                            } else {
                                                Intent intent = new Intent(ContactsActivity.this, UserActivity.class);
                                                intent.putExtra("phone", uInfo.phone);
                                                // A null profile means no account matched this
                                                // number, so only the phone data and the contact
                                                // name go to UserActivity.
                                                if (uInfo.profile == null) {
                                                    intent.putExtra("phoneUid", uInfo.phoneUid);
                                                    intent.putExtra("contactName", uInfo.contactsName);
                                                    intent.putExtra("type", UserActivity.FROM_CONTACTS_NO_VK_TYPE);
                                                    startActivity(intent);
                                                } else {
                                                    UserProfileParcelable userProfile = new UserProfileParcelable(uInfo.profile);
                                                    intent.putExtra("userProfile", userProfile);
                                                    intent.putExtra("type", UserActivity.FROM_CONTACTS_TYPE);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        public void fail(int errorCode, String errorMessage) {
                        }
                    }).execAsync();
            }
        });

        friendsListView = (ListView) findViewById(R.id.contactsListView);
        EditText searchBar = (EditText) findViewById(R.id.searchBar);
        contactsFriendButton = (ToggleButton) findViewById(R.id.friendButton);
        contactsButton = (ToggleButton) findViewById(R.id.contactsButton);
        contactsOnlineButton = (ToggleButton) findViewById(R.id.onlineButton);

        searchBar.clearFocus();

        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit rebuilds the list with the new filter. While the contacts tab is on, this
            // only shows the sync panel again.
            public void afterTextChanged(Editable s) {
                search = s.toString();
                setListAdapter();
            }
        };
        searchBar.addTextChangedListener(watcher);

        contactsFriendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTab(TAB_FRIENDS);
            }
        });
        contactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTab(TAB_CONTACTS);
            }
        });
        contactsOnlineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTab(TAB_ONLINE);
            }
        });

        // setData may start a request, while setListAdapter immediately shows the lists as they
        // are now, possibly still null. The success callback rebuilds the list once the data
        // arrives.
        setData();
        setListAdapter();

        IntentFilter intentFilterOffline = new IntentFilter();
        intentFilterOffline.addAction(LongPollBroadcasts.FRIEND_OFFLINE);
        // Both receivers are registered here and removed only in onDestroy, so they stay active
        // for the screen's whole life, including while it is paused.
        ReceiverHelper.registerNotExported(this, offlineReceiver, intentFilterOffline);

        IntentFilter intentFilterOnline = new IntentFilter();
        intentFilterOnline.addAction(LongPollBroadcasts.FRIEND_ONLINE);
        ReceiverHelper.registerNotExported(this, onlineReceiver, intentFilterOnline);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unregister has its own try, so a failure on the first still lets the second run;
        // errors are ignored.
        try {
            unregisterReceiver(offlineReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(onlineReceiver);
        } catch (Exception e) {
        }
    }


    private void setListAdapter() {
        // The friends list serves both the all and online tabs, and the friends toggle tells
        // makeAdapter which of the two to build. With neither toggle checked, the sync panel shows
        // and the sync list stays hidden until the sync button is tapped again.
        if ((contactsFriendButton.isChecked() || contactsOnlineButton.isChecked())) {
            friendsListView.setVisibility(View.VISIBLE);
            contactsSync.setVisibility(View.GONE);
            contactsSyncListView.setVisibility(View.GONE);

            FriendsListAdapter adapter = new ContactsAdapterProvider(this).makeAdapter(friendsByName, friendsByHint, contactsFriendButton.isChecked(), search);
            friendsListView.setAdapter(adapter);
            friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Cleared before the dialog opens. The tapped profile is sent as a one-element
                    // list under "userProfile".
                    DialogPaginationListAdapter.list = null;
                    Intent intent = new Intent(ContactsActivity.this, DialogActivity.class);
                    ArrayList<UserProfileParcelable> list = new ArrayList<UserProfileParcelable>();
                    list.add((UserProfileParcelable) friendsListView.getItemAtPosition(position));
                    intent.putExtra("userProfile", list);
                    startActivity(intent);
                }
            });
        } else {
            friendsListView.setVisibility(View.GONE);
            contactsSync.setVisibility(View.VISIBLE);
            contactsSyncListView.setVisibility(View.GONE);
        }
    }

    /**
     * Orders by String.compareTo, which compares UTF-16 code units, so case matters: for example,
     * "Zoe" sorts before "anna".
     */
    private class CustomComparator implements Comparator<UserContactProfile> {
        public int compare(UserContactProfile first, UserContactProfile second) {
            return first.contactsName.compareTo(second.contactsName);
        }
    }

    /**
     * One titled group of contacts. An empty header is used for the invite row and for contacts
     * without a name.
     */
    private class ContactsListSection {
        public ContactsListSection(String letter, List<UserContactProfile> friends) {
            this.header = letter;
            this.friends = friends;
        }

        public final List<UserContactProfile> friends;
        public final String header;
    }

    /**
     * A null contact list gives an empty adapter. Otherwise each section from getSyncSortedData
     * becomes one row adapter, added under its header in order.
     */
    ContactsListAdapter makeContactsSyncAdapter(ArrayList<UserContactProfile> _fromMobile, List<UserContactProfile> fromVk) {
        ContactsListAdapter adapter;
        if (_fromMobile == null)
            adapter = new ContactsListAdapter(this);
        else {
            List<ContactsListSection> friendSections = getSyncSortedData(_fromMobile, fromVk);
            adapter = new ContactsListAdapter(this);
            for (ContactsListSection pairs : friendSections) {
                ContactsRowAdapter sectionRowAdapter = new ContactsRowAdapter(this, R.layout.contacts_sync_row, pairs.friends);
                adapter.addSection(pairs.header, sectionRowAdapter);
            }
        }
        return adapter;
    }

    /**
     * Looks up uid in friendsByHint and stops at the first match. The list is rebuilt only when a
     * match is found, and nothing happens before the lists are loaded.
     */
    private void setUserOnline(Integer uid, int isOnline) {
        boolean isFound = false;
        if (friendsByHint != null) {
            for (UserProfileParcelable userProfile : friendsByHint) {
                if (userProfile.uid == uid) {
                    userProfile.online = isOnline;
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                FriendsListAdapter adapter = new ContactsAdapterProvider(this).makeAdapter(friendsByName, friendsByHint, contactsFriendButton.isChecked(), search);
                friendsListView.setAdapter(adapter);
            }
        }
    }

    private final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Skipped while the contacts tab is on. The uid extra must be a decimal
                    // string, because Integer.parseInt parses it.
                    if (contactsFriendButton.isChecked() || contactsOnlineButton.isChecked())
                        setUserOnline(Integer.parseInt(intent.getStringExtra("uid")), 0);
                }
            });
        }
    };

    private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Same rule as the offline receiver, but marks the friend online.
                    if (contactsFriendButton.isChecked() || contactsOnlineButton.isChecked())
                        setUserOnline(Integer.parseInt(intent.getStringExtra("uid")), 1);
                }
            });
        }
    };

    /**
     * Builds the sections: first the invite entry on its own, then the contacts sorted by name and
     * grouped by first character. The input list is copied before sorting, so the caller's order
     * is kept. The contact objects themselves are shared, though, so profiles set below stay on
     * them for later calls.
     */
    ArrayList<ContactsListSection> getSyncSortedData(ArrayList<UserContactProfile> _fromMobile, List<UserContactProfile> fromVk) {
        ArrayList<ContactsListSection> results = new ArrayList<ContactsListSection>();
        ArrayList<UserContactProfile> fromMobile = new ArrayList<UserContactProfile>();
        fromMobile.addAll(_fromMobile);
        ArrayList<UserContactProfile> contacts = new ArrayList<UserContactProfile>();
        UserContactProfile zero = new UserContactProfile();
        zero.contactsName = "Пригласить друга";
        contacts.add(zero);
        results.add(new ContactsListSection("", contacts));
        Collections.sort(fromMobile, new CustomComparator());
        ArrayList<UserContactProfile> contacts1 = new ArrayList<UserContactProfile>();
        // Contacts with an empty name sort first and go into a section without a header.
        String currentHeader = fromMobile.isEmpty() || fromMobile.get(0).contactsName.length() == 0 ? "" : String.valueOf(fromMobile.get(0).contactsName.toCharArray()[0]);
        for (UserContactProfile friend : fromMobile) {
            // The second test is needed because every name starts with an empty header. For
            // example, the names "", "Anna", "Bella" and "Boris" give the sections "" [""], "A"
            // [Anna] and "B" [Bella, Boris]. A section is emitted whenever a name leaves the
            // current group, and the last one is emitted after the loop.
            if (!friend.contactsName.startsWith(currentHeader) || currentHeader.length() == 0 && friend.contactsName.length() > 0) {
                results.add(new ContactsListSection(currentHeader, contacts1));
                contacts1 = new ArrayList<UserContactProfile>();
                try {
                    currentHeader = String.valueOf(friend.contactsName.toCharArray()[0]);
                } catch (Exception e) { }
            }
            // The first reply entry whose phone equals the contact's phone wins, and its five
            // fields are copied into a new profile, which marks the contact as found. With no
            // match, the contact keeps whatever profile it already had.
            for (UserContactProfile u : fromVk)
                if (friend.phone.equals(u.phone)) {
                    friend.profile = new UserProfileParcelable();
                    friend.profile.firstName = u.profile.firstName;
                    friend.profile.lastName = u.profile.lastName;
                    friend.profile.photo = u.profile.photo;
                    friend.profile.online = u.profile.online;
                    friend.profile.uid = u.profile.uid;
                    break;
                }
            contacts1.add(friend);
        }
        // The last group is always added, so an empty address book still yields one empty section
        // after the invite.
        results.add(new ContactsListSection(currentHeader, contacts1));
        return results;
    }

    /**
     * Switches between visible and gone. Calling it twice brings back the original state, which is
     * why setData calls it once per screen: on the first load, or at once when the lists are loaded.
     */
    public void updateCenterProgressBarState() { // Воот эта штука отвечает за то чтоб прогресс бар исчез и появилось ещё чтото
        contactsCenterProgressBar.setVisibility(contactsCenterProgressBar.getVisibility() == ProgressBar.VISIBLE ? ProgressBar.GONE : ProgressBar.VISIBLE);
    }


}
