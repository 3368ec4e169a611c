package com.Velrato.VkTalk.UI.Main;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.BackgroundOperationsService;
import com.Velrato.VkTalk.Services.GCMService;
import com.Velrato.VkTalk.UI.Contacts.ContactsActivity;
import com.Velrato.VkTalk.UI.DialogList.DialogListActivity;
import com.Velrato.VkTalk.UI.SearchDialog.SearchActivity;
import com.Velrato.VkTalk.UI.Settings.SettingsActivity;
import com.Velrato.VkTalk.VkApi.DataStructures.UnreadCountAndFriendRequestsCount;
import com.Velrato.VkTalk.VkApi.Method.FriendsGetRequestsCountAndUnreadCountExecute;

/**
 * The main screen after log-in: tabs for dialogs, contacts, search and settings, each a child
 * activity. The dialogs tab shows the unread count and the search tab the friend request count.
 * A child that finishes (the settings logout) finishes this screen too.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {
    private TextView dialogsNotify;
    private TextView searchNotify;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView comes first: getTabHost looks up the TabHost in this layout.
        setContentView(R.layout.main_layout);

        TabHost tabHost = getTabHost();
        // Tabs are indexed in the order added: dialogs 0, contacts 1, search 2, settings 3. Only
        // the dialogs and search badges are kept.
        dialogsNotify = addTab(tabHost, "dialogs", R.string.dialog_list, R.drawable.tab_message, DialogListActivity.class);
        addTab(tabHost, "contacts", R.string.contacts_friends, R.drawable.tab_contact, ContactsActivity.class);
        searchNotify = addTab(tabHost, "search", R.string.contacts_search_friends, R.drawable.tab_search, SearchActivity.class);
        addTab(tabHost, "settings", R.string.settings, R.drawable.tab_settings, SettingsActivity.class);

        // initGCM stores the device token that the push subscription of updateBackgroundState sends.
        GCMService.initGCM(this);
        BackgroundOperationsService.updateBackgroundState(this);
    }

    /** The tab counts are fetched each time the screen comes to the front. */
    @Override
    protected void onResume() {
        super.onResume();
        // A new request on every resume, so counts changed in a child tab show on return.
        new FriendsGetRequestsCountAndUnreadCountExecute(this).setCallback(new FriendsGetRequestsCountAndUnreadCountExecute.Callback() {
            @Override
            public void success(final UnreadCountAndFriendRequestsCount response) {
                // The badges are views, so they are changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCount(dialogsNotify, response.unreadCount);
                        showCount(searchNotify, response.requestsCount);
                    }
                });
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
            }
        }).execAsync();
    }

    /**
     * Adds a tab with its icon and label and returns the tab's badge.
     */
    private TextView addTab(TabHost tabHost, String tag, int labelResId, int iconResId, Class<?> activity) {
        // Inflated against the tab widget for its layout params but not attached; addTab attaches
        // it.
        View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        ((ImageView) indicator.findViewById(R.id.icon)).setImageResource(iconResId);
        ((TextView) indicator.findViewById(R.id.title)).setText(labelResId);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, activity)));
        // The badge shows what the layout gives it until the first count arrives.
        return (TextView) indicator.findViewById(R.id.notify);
    }

    /**
     * A zero count hides the badge.
     */
    private void showCount(TextView notify, int count) {
        notify.setText(String.valueOf(count));
        // Negative counts are hidden too, and GONE frees the badge's space.
        notify.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
