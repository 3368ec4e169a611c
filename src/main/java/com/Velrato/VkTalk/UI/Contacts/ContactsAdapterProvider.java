package com.Velrato.VkTalk.UI.Contacts;

import android.content.Context;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;

/**
 * Builds the friends list: the first friends in hint order as an "important" section, then the
 * friends in name order grouped by first letter. For example, hints [Boris, Anna] and names
 * [Alex, Anna, Boris] give "Important" [Boris, Anna], "A" [Alex, Anna] and "B" [Boris].
 */
public class ContactsAdapterProvider {
    private static final int IMPORTANT_COUNT = 5;
    private static final String IMPORTANT_HEADER = "Important";
    private final Context context;

    public ContactsAdapterProvider(Context _context) {
        context = _context;
    }

    /**
     * Null lists count as empty. allFriends false keeps only the friends online; search keeps the
     * friends whose first and last name start with it ("" keeps all). Empty sections are left out.
     */
    public FriendsListAdapter makeAdapter(ArrayList<UserProfileParcelable> friendsByName, ArrayList<UserProfileParcelable> friendsByHint, boolean allFriends, String search) {
        FriendsListAdapter adapter = new FriendsListAdapter(context);

        ArrayList<UserProfileParcelable> important = filter(friendsByHint, allFriends, search);
        // Copied, so the section keeps its own list of at most IMPORTANT_COUNT friends rather than
        // a view on the filtered one.
        if (important.size() > IMPORTANT_COUNT)
            important = new ArrayList<UserProfileParcelable>(important.subList(0, IMPORTANT_COUNT));
        if (!important.isEmpty())
            adapter.addSection(IMPORTANT_HEADER, new FriendsRowAdapter(context, R.layout.contacts_friends_row, important));

        // Null, so the first friend always opens a section, even one whose header is "".
        String currentHeader = null;
        ArrayList<UserProfileParcelable> rows = null;
        // A friend in the important section is listed again under their letter.
        for (UserProfileParcelable friend : filter(friendsByName, allFriends, search)) {
            // An empty first name gives header "", which adds no header row. Only adjacent friends
            // share a section, so friendsByName must be sorted for each letter to form one
            // section.
            String header = friend.firstName.length() == 0 ? "" : friend.firstName.substring(0, 1).toUpperCase();
            if (!header.equals(currentHeader)) {
                // The row adapter keeps this list, so the friends added to it below show too.
                currentHeader = header;
                rows = new ArrayList<UserProfileParcelable>();
                adapter.addSection(header, new FriendsRowAdapter(context, R.layout.contacts_friends_row, rows));
            }
            rows.add(friend);
        }
        return adapter;
    }

    private ArrayList<UserProfileParcelable> filter(ArrayList<UserProfileParcelable> friends, boolean allFriends, String search) {
        ArrayList<UserProfileParcelable> result = new ArrayList<UserProfileParcelable>();
        if (friends != null)
            for (UserProfileParcelable friend : friends)
                if ((allFriends || friend.online == 1) && friend.startsWith(search))
                    result.add(friend);
        return result;
    }
}
