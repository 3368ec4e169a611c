package com.Velrato.VkTalk.UI.Contacts;

import android.content.Context;

/**
 * One list made of sections of phone contacts; a row's item is its UserContactProfile. The invite
 * row of ContactsActivity sits in a section titled "", so it has no header and stays at position 0.
 */
public class ContactsListAdapter extends FriendsListAdapter {

    public ContactsListAdapter(Context context) {
        super(context);
    }

    /**
     * Same as the base addSection, typed for contact rows; both go through add.
     */
    public void addSection(String header, ContactsRowAdapter rows) {
        add(header, rows);
    }
}
