/*
 * Lets the user pick one friend from a list filtered by search text and by an all-friends or
 * online tab. What the pick does depends on the required "type" extra: open a dialog with that
 * user, start chat creation, broadcast an add-member request, or open a dialog that forwards the
 * "mids" string. Friends are fetched asynchronously by `FriendsGetExecute` on every resume and
 * every tab change, into one list by hint and one by name. Every redraw goes through `initList`,
 * which builds a new adapter from those lists, the friends tab's checked state and the current
 * search. Each pick handler calls `finish`, so the screen serves a single choice.
 */
package com.Velrato.VkTalk.UI.ChooseFriend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.CreateChatActivity;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Contacts.ContactsAdapterProvider;
import com.Velrato.VkTalk.UI.Contacts.FriendsListAdapter;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Method.FriendsGetExecute;

import java.util.ArrayList;
import java.util.Vector;

public class ChooseFriendActivity extends Activity {

    /**
     * Used only to tell `setTab` which toggle to check. The adapter sees just whether the friends
     * toggle is checked.
     */
    private static final int TAB_FRIENDS = 0;
    private static final int TAB_ONLINE = 1;

    /**
     * Accepted values of the "type" extra. Any other value leaves the list without an item click
     * listener.
     */
    public final static String CREATE_DIALOG_TYPE = "createDialog";
    public final static String CREATE_CHAT_TYPE = "createChat";
    public final static String ADD_CHAT_USER = "addChat";
    public final static String SEND_FORWARD = "sendForward";

    private ToggleButton contactsFriendButton, contactsOnlineButton;
    private ListView contactChooseList;
    /**
     * Both lists stay null until the first successful fetch, so the initial draw in `onCreate`
     * gets nulls. A failed fetch keeps whatever was loaded before.
     */
    private ArrayList<UserProfileParcelable> friendsByName;
    private ArrayList<UserProfileParcelable> friendsByHint;

    /**
     * Starts empty and is replaced on every edit of the search bar, each edit rebuilding the
     * adapter.
     */
    private String search = "";

    public static final String ADD_CHAT_USER_BROADCAST = "com.Velrato.VkTalk.AddChatUser";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** Called when the activity is first created. */
        setContentView(R.layout.choose_friend_activity);

        Intent intent = getIntent();
        // `type` must be present, because it is compared with `equals` below without a null check.
        final String type = intent.getStringExtra("type");

        final ImageView closeButton = (ImageView) findViewById(R.id.closePickUserActivity);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        EditText contactsSearchBar = (EditText)findViewById(R.id.searchBar);
        contactsSearchBar.clearFocus();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }


            @Override
            public void afterTextChanged(Editable editable) {
                // Each keystroke creates a fresh provider and adapter from the lists already
                // loaded. No new fetch is made.
                search = editable.toString();
                initList();
            }
        };

        contactsSearchBar.addTextChangedListener(textWatcher);

        //Contacts buttons INIT
        contactsFriendButton = (ToggleButton) findViewById(R.id.friendButton);
        contactsOnlineButton = (ToggleButton)findViewById(R.id.onlineButton);

        contactsFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTab(TAB_FRIENDS);
            }
        });
        contactsOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTab(TAB_ONLINE);
            }
        });

        contactChooseList = (ListView)findViewById(R.id.contactsChooseListView);

        TextView titlePickUser = (TextView) findViewById(R.id.titlePickUserTextView);

        // In the two dialog branches the "userProfile" extra is an `ArrayList` holding one
        // profile. The chat branches put a single parcelable under the same key.
        if (type.equals(CREATE_DIALOG_TYPE)) {
            titlePickUser.setText(getString(R.string.choose_partner));
            // The shared list in DialogPaginationListAdapter is cleared before a new dialog is
            // opened, here and on a forward's pick, so the dialog loads its own history.
            DialogPaginationListAdapter.list = null;
            contactChooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(ChooseFriendActivity.this, DialogActivity.class);
                    ArrayList<UserProfileParcelable> profiles = new ArrayList<UserProfileParcelable>();
                    profiles.add((UserProfileParcelable) contactChooseList.getItemAtPosition(i));
                    intent.putExtra("userProfile", profiles);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (type.equals(CREATE_CHAT_TYPE)) {
            titlePickUser.setText(getString(R.string.first_partner));
            contactChooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(ChooseFriendActivity.this, CreateChatActivity.class);
                    intent.putExtra("userProfile", (UserProfileParcelable) contactChooseList.getItemAtPosition(i));
                    intent.putExtra("type", CreateChatActivity.CREATE_CHAT);
                    startActivity(intent);
                    finish();
                }
            });
        } else if(type.equals(ADD_CHAT_USER)){
            titlePickUser.setText("Пригласить участника");
            contactChooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Adding a chat user has no target activity. It is announced by
                    // ADD_CHAT_USER_BROADCAST, kept inside this app by its package.
                    Intent intent = new Intent();
                    intent.setAction(ADD_CHAT_USER_BROADCAST);
                    intent.putExtra("userProfile", (UserProfileParcelable) contactChooseList.getItemAtPosition(i));
                    intent.putExtra("type", CreateChatActivity.CREATE_CHAT);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    finish();
                }
            });
        } else if(type.equals(SEND_FORWARD)){
            titlePickUser.setText("Отправить сообщение");
            // Read once when the screen is created and passed through unchanged under the same
            // key, along with the "withForward" type marker.
            final String mids = intent.getStringExtra("mids");
            contactChooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent openDialogIntent = new Intent(ChooseFriendActivity.this, DialogActivity.class);
                    ArrayList<UserProfileParcelable> userProfileParcelables= new ArrayList<UserProfileParcelable>();
                    userProfileParcelables.add((UserProfileParcelable) contactChooseList.getItemAtPosition(i));
                    openDialogIntent.putExtra("userProfile", userProfileParcelables);
                    openDialogIntent.putExtra("mids", mids);
                    openDialogIntent.putExtra("type", "withForward");
                    DialogPaginationListAdapter.list = null;
                    startActivity(openDialogIntent);
                    finish();
                }
            });
        }

        // First draw, made before any friends have arrived. `setData` in `onResume` refills the
        // list later.
        initList();
    }

    /**
     * Example: `TAB_ONLINE` unchecks friends and checks online. The list is then redrawn at once
     * from the old data and again when the new fetch succeeds.
     */
    private void setTab(int id) {
        contactsFriendButton.setChecked(id == TAB_FRIENDS);
        contactsOnlineButton.setChecked(id == TAB_ONLINE);

        setData();
        initList();
    }

    private void initList() {
        ContactsAdapterProvider provider = new ContactsAdapterProvider(this);
        // Passes the friends toggle state, so the adapter is chosen only by whether "all friends"
        // is checked.
        FriendsListAdapter adapter = provider.makeAdapter(friendsByName, friendsByHint, contactsFriendButton.isChecked(), search);
        contactChooseList.setAdapter(adapter);
    }

    private void setData() {
        // The boolean is true only for densities above 1; for example, 1.5 gives true and 1.0
        // gives false.
        FriendsGetExecute exec = new FriendsGetExecute(this, ApplicationData.getDisplayDensity() > 1);
        exec.setCallback(new FriendsGetExecute.Callback() {
            @Override
            public void success(Vector<ArrayList<UserProfileParcelable>> data) {
                // The first vector element becomes the hint list and the last the name list. A
                // one-element vector would fill both with the same list, and an empty one makes
                // `firstElement` throw.
                friendsByHint = data.firstElement();
                friendsByName = data.lastElement();

                // `initList` replaces the `ListView` adapter, so it is posted to the UI thread
                // rather than run inside the callback.
                ChooseFriendActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initList();
                    }
                });
            }

            // A failure changes nothing: the lists and the adapter shown stay as they were.
            @Override
            public void fail(int errorCode, String errorMessage) {

            }
        }).execAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The app is flagged active while this screen shows. Every resume triggers a new fetch.
        SettingsService.setAppActive(true);
        setData();
    }

    @Override
    public void onPause() {
        super.onPause();
        SettingsService.setAppActive(false);
    }
}
