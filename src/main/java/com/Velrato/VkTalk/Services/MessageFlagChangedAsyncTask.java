/*
 * AsyncTask run by LongPollService for flag updates (codes 1 to 3): it splits the flag at index 2
 * into its set bits, uses bit 1 and the event code to decide whether the message counts as read,
 * and broadcasts the message id with that boolean under FLAG_CHANGED.
 */
package com.Velrato.VkTalk.Services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;

class MessageFlagChangedAsyncTask extends AsyncTask<JSONArray, Void, Void>
{
    private final Context context;

    public MessageFlagChangedAsyncTask(Context _context)
    {
        context = _context;
    }

    @Override
    protected Void doInBackground(JSONArray... params)
    {
        JSONArray updateItem = params[0];
        String messageId = updateItem.optString(1);
        int flag = updateItem.optInt(2);
        // split the flag into its set bits, highest first
        int numberOfSetBits = Integer.bitCount(flag);
        int[] bitsInFlag = new int[numberOfSetBits];
        if (numberOfSetBits > 0)
            bitsInFlag[0] = Integer.highestOneBit(flag);
        // Each step subtracts the bits already found and takes the highest one left; for flag 7,
        // bitCount is 3, the first bit is 4, then highestOneBit(7-4)=2, then highestOneBit(7-6)=1,
        // giving {4, 2, 1}.
        int i = 1;
        while (i < numberOfSetBits)
        {
            int summ = 0;
            for (int j = 0; j < i; j++)
                summ += bitsInFlag[j];
            bitsInFlag[i] = Integer.highestOneBit(flag - summ);
            i++;
        }
        // readState stays true when bit 1 is absent, so flag 4 broadcasts true whatever the event
        // code; with flag 7 and code 2 it becomes false.
        boolean readState = true;
        // Bit 1 is the unread flag: replaced (code 1) or set (code 2) it marks the message unread,
        // reset (code 3) read.
        for(int j = 0; j < bitsInFlag.length; j++)
            if (bitsInFlag[j] == 1)
                readState = updateItem.optInt(0) == 3;
        broadcastFlagChanged(messageId, readState);
        return null;
    }

    private void broadcastFlagChanged(String messageId, boolean readState)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(LongPollBroadcasts.FLAG_CHANGED);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("messageId", messageId);
        broadcast.putExtra("readState", readState);
        context.sendBroadcast(broadcast);
    }
}
