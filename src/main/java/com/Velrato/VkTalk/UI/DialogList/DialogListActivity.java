/*
 * Shows the user's conversations in a paged list and lets the user search, open, start or delete a
 * conversation, keeping the list current from long-poll broadcasts. onCreate attaches a
 * DialogListPaginationComposerAdapter to the DynamicalListView. It swaps in a separate search list
 * whenever the search bar holds text, and it registers five receivers that forward new messages,
 * deletions, online changes and read-flag changes to the adapter. The receivers stay registered
 * until onDestroy. Deleting goes through a confirmation dialog and the MessagesDeleteDialog call,
 * then deleteDialog removes the matching row from adapter.list.
 */
package com.Velrato.VkTalk.UI.DialogList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Velrato.VkTalk.Helper.ReceiverHelper;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.LongPollBroadcasts;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.ChooseFriend.ChooseFriendActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.LongPollAttachmentParcelable;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UIBase.DynamicalListView;
import com.Velrato.VkTalk.UIBase.VKActivity;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.DataStructures.LongPollForwardMessages;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.Method.MessagesDeleteDialog;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DialogListActivity extends VKActivity {
    /**
     * Popup holding the new-dialog and new-chat actions; doNew toggles it and onPause closes it.
     */
    private View dialogListNewMenu;
    private DialogListPaginationComposerAdapter adapter;
    private DynamicalListView dialogsListView;
    private ProgressBar dialogListCenterProgressbar;
    /**
     * Latest search bar text; empty means the normal dialog list is shown.
     */
    private String search="";
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Reads the new message from the long-poll broadcast; when an extra is missing,
            // readState defaults to true and time and uid default to 0.
            ArrayList<LongPollAttachmentParcelable> attachmentsList = intent.getParcelableArrayListExtra("attachmentsList");
            boolean isChat = intent.getBooleanExtra("isChat", false);
            boolean isOut = intent.getBooleanExtra("isOut", false);
            String messageBody = intent.getStringExtra("message");
            String messageId = intent.getStringExtra("messageId");
            boolean readState= intent.getBooleanExtra("readState", true);
            int time = intent.getIntExtra("time", 0);
            int uid = intent.getIntExtra("uid", 0);
            String title = intent.getStringExtra("title");
            ArrayList<LongPollForwardMessages> fwd=(ArrayList<LongPollForwardMessages>)intent.getSerializableExtra("fwd");
            // Fires an asynchronous history request for the sender's conversation;
            // adapter.newMessage below runs right away without waiting for it. Unlike the other
            // receivers, this one calls the adapter directly rather than through runOnUiThread.
            MessagesGetHistory request=new MessagesGetHistory(arg0,0,20,uid,isChat,false);
            MessagesGetHistory.Callback callback=new MessagesGetHistory.Callback() {
                @Override
                public void success(ArrayList<Message> list) {
                }
                @Override
                public void fail(int errorCode, String error) {
                }
            };
            request.setCallback(callback).execAsync();
            adapter.newMessage(attachmentsList, isChat, isOut, messageBody, messageId, readState, time, uid, title, fwd);
        }
    };
    private final BroadcastReceiver delete = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            // The receiving context is cast to Activity to reach runOnUiThread, so the adapter
            // changes on the UI thread.
            final Activity a = (Activity) arg0;
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                final String messageId = intent.getStringExtra("messageId");
                    adapter.deleteMessage(messageId);
            }});

        }
    };
    private final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            final Activity a = (Activity) arg0;
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The uid extra arrives as a string, and Integer.parseInt throws
                    // NumberFormatException if it is missing or not numeric. State 0 marks the
                    // user offline here; onlineReceiver passes 1.
                    adapter.setUserOnline(Integer.parseInt(intent.getStringExtra("uid")),0);
                }});
        }
    };
    private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            final Activity a = (Activity) arg0;
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    adapter.setUserOnline(Integer.parseInt(intent.getStringExtra("uid")),1);
                }});
        }
    };
    private final BroadcastReceiver flagChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            final Activity a = (Activity) arg0;
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final String messageId = intent.getStringExtra("messageId");
                    // A missing readState extra counts as read.
                    boolean readState = intent.getBooleanExtra("readState", true);
                    adapter.flagChanged(messageId, readState);
            }});

        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list);
        dialogListNewMenu = findViewById(R.id.dialogListNewMenu);
        dialogListCenterProgressbar = (ProgressBar) findViewById(R.id.dialog_list_center_progressbar);
        ListView typedSearchListView=(ListView) findViewById(R.id.typedSearchListView);
        typedSearchListView.setVisibility(View.GONE);

        dialogsListView = (DynamicalListView) findViewById(R.id.dialogsListView);
        dialogsListView.setItemsCanFocus(true);
        dialogsListView.setLoadingView(getLayoutInflater().inflate(
                R.layout.loading_view, null));
        adapter = new DialogListPaginationComposerAdapter(this);
        // Opening a dialog passes its whole profiles list as the userProfile extra, so
        // DialogActivity receives every participant.
        dialogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v,
                                    int position, long id) {
                Intent i = new Intent(DialogListActivity.this,
                        DialogActivity.class);
                Dialog object = (Dialog) dialogsListView
                        .getItemAtPosition(position);
                ArrayList<UserProfileParcelable> profile = object.profiles;
                i.putExtra("userProfile", profile);
                DialogListActivity.this.startActivity(i);
            }
        });
        registerForContextMenu(dialogsListView);
        final ListView list=typedSearchListView;
        TextWatcher filterTextWatcher = new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit; an empty string restores the dialog list, and any other
                // text shows the search list instead.
                search=s.toString();
                if(search.equals(""))
                {
                    list.setVisibility(View.GONE);
                    dialogsListView.setVisibility(View.VISIBLE);
                }
                else{
                    list.setVisibility(View.VISIBLE);
                    dialogsListView.setVisibility(View.GONE);
                    // A fresh adapter is built on every change of text, so each keystroke starts a
                    // new search for the whole current query.
                    TypedDialogSearchListAdapter adapter=new TypedDialogSearchListAdapter(DialogListActivity.this,search);
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapter,
                                                View v, int position, long id) {
                            Intent i = new Intent(DialogListActivity.this,
                                    DialogActivity.class);
                            UserProfileParcelable object = (UserProfileParcelable) list.getItemAtPosition(position);
                            // Wraps the single picked profile in a one-element list so
                            // DialogActivity gets userProfile in the same shape as from the dialog
                            // list.
                            i.putExtra("userProfile", new ArrayList<UserProfileParcelable>(Collections.singletonList(object)));
                            DialogListActivity.this.startActivity(i);
                        }
                    });
                }
            }
        };
        EditText searchBar = (EditText) findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(filterTextWatcher);
        // Both branches attach the adapter; when it has no list yet, it is first told that more
        // pages may exist and then reset.
        if(adapter.list==null)
        {
            adapter.notifyMayHaveMorePages();
            adapter.reset();
            dialogsListView.setAdapter(adapter);
        }
            else
            dialogsListView.setAdapter(adapter);

        // Registers the five long-poll receivers, each filter holding one action; onDestroy
        // unregisters all of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST);
        ReceiverHelper.registerNotExported(this, receiver, filter);

        IntentFilter delfiter = new IntentFilter();
        delfiter.addAction(LongPollBroadcasts.DELETE_MESSAGE);
        ReceiverHelper.registerNotExported(this, delete, delfiter);

        IntentFilter offlineFilter = new IntentFilter();
        offlineFilter.addAction(LongPollBroadcasts.FRIEND_OFFLINE);
        ReceiverHelper.registerNotExported(this, offlineReceiver, offlineFilter);

        IntentFilter onlineFilter = new IntentFilter();
        onlineFilter.addAction(LongPollBroadcasts.FRIEND_ONLINE);
        ReceiverHelper.registerNotExported(this, onlineReceiver, onlineFilter);

        IntentFilter readFilter = new IntentFilter();
        readFilter.addAction(LongPollBroadcasts.FLAG_CHANGED);
        ReceiverHelper.registerNotExported(this, flagChanged, readFilter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
            // Only the dialog list gets a context menu; its single entry has item id 0, which
            // onContextItemSelected treats as delete.
            if (v.getId() == R.id.dialogsListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final String[] menuItems = new String[1];
            menuItems[0] = getString(R.string.dialog_longclick_delete);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int menuItemIndex = item.getItemId();
        // Id 0 is delete; any other id is ignored, and true is returned either way.
        if (menuItemIndex == 0) {
            AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);

            alertDialogBuilder
                    .setMessage(getString(R.string.dialog_longclick_delete_question))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.settings_alert_dialog_positive_answer),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            // Looks up the row only once the user confirms, using the position
                            // saved when the menu opened.
                            Dialog object=(Dialog)dialogsListView.getItemAtPosition(info.position);
                            final ArrayList<UserProfileParcelable> profile = object.profiles;
                            HashMap<String, String> data = new HashMap<String, String>();
                            // One profile means a private dialog, sent as uid; more than one means
                            // a chat, sent as chat_id with the first profile's uid as the id. For
                            // example, profiles [42] send uid=42, while [7, 42, 99] send
                            // chat_id=7.
                            if(profile.size()==1)
                                data.put("uid", String.valueOf(profile.get(0).uid));
                            else
                                data.put("chat_id", String.valueOf(profile.get(0).uid));
                            MessagesDeleteDialog request = new MessagesDeleteDialog(data);
                            MessagesDeleteDialog.Callback cb = new MessagesDeleteDialog.Callback() {
                                @Override
                                public void success(String response) {
                                    // The local removal is posted to the UI thread; isChat is
                                    // derived the same way as the request parameter above, so it
                                    // matches the row that was deleted remotely.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            deleteDialog(profile.get(0).uid,!(profile.size()==1));
                                        }
                                    });
                                }
                                @Override
                                public void fail(int errorCode, String error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the dialog stays in the list and only a
                                            // generic error toast is shown.
                                            Toast.makeText(DialogListActivity.this, getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            };
                            request.setCallback(cb).execAsync();
                        }
                    })
                    .setNegativeButton(getString(R.string.settings_alert_dialog_negative_answer),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
        return true;
    }
    /**
     * Removes the first dialog whose first profile has this uid and whose chat state matches, a
     * chat being any dialog with more than one profile. With uid 42 and isChat false, it removes
     * the private dialog with 42 but not a chat whose first profile is 42. Returning right after
     * the removal stops the loop from walking shifted indices. With no match, nothing changes.
     */
    private void deleteDialog(int uid, boolean isChat) {
        for(int i=0;i<adapter.list.size();i++)
        {
        Dialog d=adapter.list.get(i);
            if(d.profiles.get(0).uid==uid&&isChat==!(d.profiles.size()==1))
            {
                adapter.list.remove(d);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }
    @Override
    protected void onResume() {
        SettingsService.setAppActive(true);
        super.onResume();
        // A pending update flag from SettingsService makes the adapter reset when the screen comes
        // back.
        if(SettingsService.getDialogsListUpdatePending())
            this.adapter.reset();
    }
    public void doNew(View v) {
        // Toggles the popup: the fade is attached first, then visibility is switched between
        // VISIBLE and INVISIBLE.
        if (dialogListNewMenu.getVisibility() == View.INVISIBLE) {
            setViewVisibility(dialogListNewMenu, true);
            dialogListNewMenu.setVisibility(View.VISIBLE);
        } else {
            setViewVisibility(dialogListNewMenu, false);
            dialogListNewMenu.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Both new-conversation actions open ChooseFriendActivity; only the type extra tells it
     * whether to create a dialog or a chat.
     */
    public void doNewToFriend(View v) {
        Intent intent=new Intent(this, ChooseFriendActivity.class);
        intent.putExtra("type",ChooseFriendActivity.CREATE_DIALOG_TYPE);
        startActivity(intent);
    }
    public void doNewChat(View v) {
        Intent intent=new Intent(this, ChooseFriendActivity.class);
        intent.putExtra("type",ChooseFriendActivity.CREATE_CHAT_TYPE);
        startActivity(intent);
    }

    /**
     * Fades in over 300 ms with deceleration, or fades out with acceleration. Fill is disabled, so
     * the animation leaves no alpha on the view once it ends, and the caller sets the final
     * visibility.
     */
    void setViewVisibility(View v, boolean in) {
        AlphaAnimation animation = null;
        if (in) {
            animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setInterpolator(new DecelerateInterpolator());
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setInterpolator(new AccelerateInterpolator());
        }
        animation.setDuration(300);
        animation.setFillEnabled(false);
        v.setAnimation(animation);
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered in its own try, so one failure, such as an unregistered
        // receiver, does not stop the others.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(offlineReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(onlineReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(delete);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(flagChanged);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        SettingsService.setAppActive(false);
        // Closes the new-dialog popup through doNew, with its fade-out, so it is hidden when the
        // user returns.
        if (dialogListNewMenu.getVisibility() == View.VISIBLE) {
            doNew(dialogListNewMenu);
        }
        super.onPause();
    }
    /**
     * Flips between VISIBLE and GONE; any state other than VISIBLE, including INVISIBLE, becomes
     * VISIBLE.
     */
    public void updateCenterProgressBarState() {
        dialogListCenterProgressbar
                .setVisibility(dialogListCenterProgressbar.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
    }
}
