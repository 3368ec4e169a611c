/*
 * Reads a typing update array in the background and rebroadcasts its user id and flag, both as
 * strings, together with the chat marker the caller gave. The broadcast goes to DIALOG_TYPING
 * receivers in this app.
 */
package com.Velrato.VkTalk.Services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;

class UserDialogTypingAsyncTask extends AsyncTask<JSONArray, Void, Void> {

    private final Context context;
    /**
     * Chosen by the caller when it creates the task, and not checked against the update itself.
     */
    private final boolean isChat;

    public UserDialogTypingAsyncTask(Context _context, boolean _isChat) {
        context = _context;
        isChat = _isChat;
    }

    @Override
    protected Void doInBackground(JSONArray... itemsArray) {
        JSONArray updateItem = itemsArray[0];

        String uid, flag;
        // optString gives "" for a missing position, so the broadcast still goes out, with empty
        // values.
        uid = updateItem.optString(1);
        flag = updateItem.optString(2);

        broadcastTyping(uid, flag);
        return null;
    }

    /**
     * Sends the DIALOG_TYPING action, limited to this app's package.
     */
    private void broadcastTyping(String uid, String flag) {
        Intent broadcast = new Intent();
        broadcast.setAction(LongPollBroadcasts.DIALOG_TYPING);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("uid", uid);
        broadcast.putExtra("flag", flag);
        broadcast.putExtra("isChat", isChat);
        context.sendBroadcast(broadcast);
    }

}
