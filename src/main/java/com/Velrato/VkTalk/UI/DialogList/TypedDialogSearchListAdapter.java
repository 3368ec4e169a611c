/*
 * Shows the users found by a dialog search for one query. The constructor starts an asynchronous
 * MessagesSearchDialogs request, and its success callback swaps in the result list on the UI
 * thread and refreshes the view. getView draws each user's name, avatar and online indicator,
 * reusing rows through a ViewHolder. The fail callback is empty, so a failed search leaves the
 * list empty.
 */
package com.Velrato.VkTalk.UI.DialogList;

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
import com.Velrato.VkTalk.VkApi.Method.MessagesSearchDialogs;

import java.util.ArrayList;
import java.util.HashMap;

class TypedDialogSearchListAdapter extends BaseAdapter {
    private final Context context;
    private final ImageDownloader imageDownloader;
    /**
     * Starts empty so the count is 0 until the search returns.
     */
    private ArrayList<UserProfileParcelable> list = new ArrayList<>();

    public TypedDialogSearchListAdapter(Context _context, String query) {
        super();
        context = _context;
        imageDownloader = new ImageDownloader(context);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        HashMap<String, String> params = new HashMap<>();
        params.put("q", query);
        // Denser screens ask for the medium photo field; with density 1.0 or less the value is
        // "photo_rec,online".
        String fields = (ApplicationData.getDisplayDensity() > 1.0f ? "photo_medium_rec" : "photo_rec") + ",online";
        params.put("fields", fields);
        new MessagesSearchDialogs(params).setCallback(new MessagesSearchDialogs.Callback() {
            @Override
            public void success(ArrayList<UserProfileParcelable> users) {
                // The callback may run off the main thread, so the new list and the notification
                // are posted to the UI thread.
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list = users;
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void fail(int errorCode, String errorMessage) {

            }
        }).execAsync();
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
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
        // Both name parts are read before the row is set up; a null last name would throw at the
        // equals check below.
        String name = list.get(position).firstName;
        String lastName = list.get(position).lastName;
        ViewHolder holder;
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
        // An empty last name skips the avatar download and hides the online indicator; the
        // recycled view is given the placeholder back, and a load still running for it is dropped.
        if (!lastName.equals("")) {
            holder.name.setText(name + " " + lastName);
            try {
                // Exceptions from the online flag or avatar download are ignored, so the name
                // stays set.
                holder.online.setVisibility(list.get(position).online == 1 ? View.VISIBLE : View.INVISIBLE);
                String photoUrl = list.get(position).photo;
                imageDownloader.download(photoUrl, holder.avatar);
            } catch (Exception e) {
            }
        } else {
            holder.name.setText(name);
            holder.online.setVisibility(View.INVISIBLE);
            holder.avatar.setImageResource(R.drawable.contact_nophoto);
            imageDownloader.download((String) null, holder.avatar);
        }
        return view;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView name;
        ImageView avatar;
        ImageView online;
    }
}
