package com.Velrato.VkTalk.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers receivers of the app's own broadcasts so that other apps cannot send to them: from
 * Android 13 as not exported, before that behind the app's signature permission, which only this
 * app holds.
 */
public class ReceiverHelper {
    public static final String BROADCAST_PERMISSION = "com.Velrato.VkTalk.permission.BROADCAST";

    /**
     * Returns what Context.registerReceiver returns: a matching sticky intent, or null.
     */
    public static Intent registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // A null scheduler runs onReceive on the main thread.
            return context.registerReceiver(receiver, filter, BROADCAST_PERMISSION, null);
        }
    }
}
