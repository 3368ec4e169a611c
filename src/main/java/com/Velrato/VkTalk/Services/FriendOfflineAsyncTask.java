/*
 * AsyncTask run by LongPollService for a friend-offline update array: it takes the user id from
 * index 1 and the flag from index 2 and broadcasts them as the string extras "uid" and "flag"
 * under the FRIEND_OFFLINE action.
 */
package com.Velrato.VkTalk.Services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;

class FriendOfflineAsyncTask extends AsyncTask<JSONArray, Void, Void>
{
    private final Context context;

    public FriendOfflineAsyncTask(Context _context)
    {
        context = _context;
    }

    @Override
    protected Void doInBackground(JSONArray... params)
    {
        JSONArray updateItem = params[0];
        // drop the leading character of the user id field
        String uid = updateItem.optString(1).substring(1);
        String flag = updateItem.optString(2);
        broadcastUserOffline(uid, flag);
        return null;
    }

    private void broadcastUserOffline(String uid, String flag)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(LongPollBroadcasts.FRIEND_OFFLINE);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("uid", uid);
        broadcast.putExtra("flag", flag);
        context.sendBroadcast(broadcast);
    }
}
