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
        bitsInFlag[0] = Integer.highestOneBit(flag);
        int i = 1;
        while (i < numberOfSetBits)
        {
            int summ = 0;
            for (int j = 0; j < i; j++)
                summ += bitsInFlag[j];
            bitsInFlag[i] = Integer.highestOneBit(flag - summ);
            i++;
        }
        boolean readState = true;
        // Starts at index 1, so when the flag is exactly 1 the bit is never checked and readState
        // stays true.
        for(int j = 1; j < bitsInFlag.length; j++)
            if (bitsInFlag[j] == 1)
                readState = false;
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
