/*
 * AsyncTask run by LongPollService for a friend-online update array; it broadcasts the user id
 * from index 1 as the "uid" extra under the FRIEND_ONLINE action.
 */
package com.Velrato.VkTalk.Services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;

class FriendOnlineAsyncTask extends AsyncTask<JSONArray, Void, Void>
{
    private final Context context;

    public FriendOnlineAsyncTask(Context _context)
    {
        context = _context;
    }

    @Override
    protected Void doInBackground(JSONArray... params)
    {
        JSONArray updateItem = params[0];
        // drop the leading character of the user id field
        String uid = updateItem.optString(1).substring(1);
        broadcastUserOnline(uid);
        return null;
    }

    private void broadcastUserOnline(String uid)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(LongPollBroadcasts.FRIEND_ONLINE);
        // setPackage limits delivery to receivers inside this app's own package.
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("uid", uid);
        context.sendBroadcast(broadcast);
    }
}
