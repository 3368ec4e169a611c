/*
 * Binds one section's friends to row views for the sectioned list. FriendsListAdapter calls
 * getView with positions local to this section, and each avatar is fetched through this adapter's
 * own ImageDownloader, so its bitmap cache lasts as long as the adapter does.
 */
package com.Velrato.VkTalk.UI.Contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one section of friends: name, online mark and avatar. A null list shows no rows.
 */
public class FriendsRowAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayoutResId;
    /**
     * The list is kept by reference, not copied. ContactsAdapterProvider adds rows to a header's
     * list after handing it here, and getCount and getView see those rows.
     */
    private final List<UserProfileParcelable> friends;
    /**
     * Each adapter has its own downloader, so sections do not share loaded bitmaps.
     */
    private final ImageDownloader imageDownloader;

    public FriendsRowAdapter(Context _context, int _rowLayoutResId, List<UserProfileParcelable> _friends) {
        context = _context;
        rowLayoutResId = _rowLayoutResId;
        friends = _friends == null ? new ArrayList<UserProfileParcelable>() : _friends;
        imageDownloader = new ImageDownloader(context);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int i) {
        return friends.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        UserProfileParcelable friend = friends.get(position);
        ViewHolder holder;

        // A recycled view carries its ViewHolder in its tag, so the child lookups run only when a
        // row is first inflated; the avatar's own tag belongs to ImageDownloader.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(rowLayoutResId, viewGroup, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.friend_name);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.online = view.findViewById(R.id.online);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(friend.firstName + " " + friend.lastName);
        // INVISIBLE rather than GONE keeps the mark's space in the row.
        holder.online.setVisibility(friend.online == 1 ? View.VISIBLE : View.INVISIBLE);
        // A null or empty photo url leaves the avatar as it is and only stops a pending load from
        // landing on it.
        imageDownloader.download(friend.photo, holder.avatar);
        return view;
    }

    class ViewHolder {
        ImageView avatar;
        TextView name;
        View online;
    }
}
