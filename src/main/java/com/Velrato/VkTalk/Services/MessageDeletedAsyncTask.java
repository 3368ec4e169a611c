/*
 * AsyncTask run by LongPollService for code-0 updates; it broadcasts the message id from index 1
 * as the string extra "messageId" under the DELETE_MESSAGE action.
 */
package com.Velrato.VkTalk.Services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;

class MessageDeletedAsyncTask extends AsyncTask<JSONArray, Void, Void>
{
    private final Context context;

    public MessageDeletedAsyncTask(Context _context)
    {
        context = _context;
    }

    @Override
    protected Void doInBackground(JSONArray... params)
    {
        JSONArray updateItem = params[0];
        // optString yields an empty string when index 1 is absent, so the broadcast then carries
        // an empty id.
        String messageId = updateItem.optString(1);
        broadcastMessageDeleted(messageId);
        return null;
    }

    private void broadcastMessageDeleted(String messageId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(LongPollBroadcasts.DELETE_MESSAGE);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("messageId", messageId);
        context.sendBroadcast(broadcast);
    }
}
