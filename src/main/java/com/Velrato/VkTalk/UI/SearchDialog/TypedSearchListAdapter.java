/*
 * Lists user search results for one query: the constructor starts an asynchronous search, and the
 * list stays empty until a successful result replaces it on the UI thread and notifies the view.
 * Each row shows first and last name, an online marker and an avatar loaded through
 * ImageDownloader. The query is fixed at construction, so each new query needs a new adapter.
 */
package com.Velrato.VkTalk.UI.SearchDialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Method.UsersSearch;

import java.util.ArrayList;

class TypedSearchListAdapter extends BaseAdapter {
    private final Context context;
    private final ImageDownloader imageDownloader;
    private ArrayList<UserProfileParcelable> list = new ArrayList<UserProfileParcelable>();

    public TypedSearchListAdapter(Context _context, String search) {
        this.context = _context;
        this.imageDownloader = new ImageDownloader(context);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        // The second argument is whether the display density exceeds 1.
        new UsersSearch(search, ApplicationData.getDisplayDensity() > 1).setCallback(new UsersSearch.Callback() {

            @Override
            public void success(ArrayList<UserProfileParcelable> userProfileParcelables) {
                // The list is swapped on the UI thread together with the notify call. The context
                // must be an Activity or the cast throws.
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list = userProfileParcelables;
                        notifyDataSetChanged();
                    }
                });
            }

            // On failure the list stays empty, so the view shows no rows.
            @Override
            public void fail(int errorCode, String errorMessage) {
            }

        }).execAsync();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        String firstName = list.get(position).firstName;
        String lastName = list.get(position).lastName;
        ViewHolder holder;

        // Rows are inflated once and reused through a ViewHolder kept in the tag, sparing repeated
        // findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.contacts_friends_row, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.friend_name);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.online = (ImageView) view.findViewById(R.id.online);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(firstName + " " + lastName);
        // Any exception from the online marker or avatar load is swallowed, so the row still
        // returns with its name set.
        try{
            // Only the value 1 counts as online; INVISIBLE rather than GONE keeps the row layout
            // the same either way.
            holder.online.setVisibility(list.get(position).online == 1 ? ImageView.VISIBLE : ImageView.INVISIBLE);

            String avatar = list.get(position).photo;
            imageDownloader.download(avatar, holder.avatar);
        } catch (Exception e) {}
        return view;
    }


    class ViewHolder {
        ImageView avatar;
        TextView name;
        ImageView online;
    }
}
