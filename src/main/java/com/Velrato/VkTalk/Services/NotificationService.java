/*
 * Posts one status-bar notification for an incoming message, taking the sender name from the first
 * profile and opening DialogActivity with all profiles when tapped. Afterwards it vibrates and
 * plays an alert sound, each only if its SettingsService switch is on.
 */
package com.Velrato.VkTalk.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;

public class NotificationService {

    public static void newNotification(Context context, ArrayList<UserProfileParcelable> userProfiles, String message) {
        // Null or empty text posts nothing. Otherwise userProfiles needs at least one entry to
        // supply the sender name.
        if (message == null) return;
        if (message.length() == 0) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.picture;
        long when = System.currentTimeMillis();
        String from = userProfiles.get(0).firstName + " " + userProfiles.get(0).lastName;
        CharSequence tickerText = from + " " + message;
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        String contentTitle;

        // More than one profile is taken as a chat and gets the generic chat title, while one
        // profile gets the "from" text plus the name.
        if (userProfiles.size() > 1) contentTitle = context.getString(R.string.message_chat);
        else contentTitle = context.getString(R.string.message_from) + " " + from;

        CharSequence contentText = message;

        Intent notificationIntent = new Intent(context, DialogActivity.class);

        notificationIntent.putExtra("userProfile", userProfiles);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the latest message's profiles.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // A fixed id makes each new notification replace the previous one rather than stack.
        final int NOTIFICATION_ID = 0;
        notificationManager.notify(NOTIFICATION_ID, notification);

        if (SettingsService.getAppVibrate()) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        }

        if (SettingsService.getAppSound()) {
            MediaPlayer mPlayer = MediaPlayer.create(context, R.raw.alert);
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Scales playback to the ring stream's level: a ring volume of 5 out of a maximum of 7
            // gives about 0.71 on both channels.
            float currentVolume = (float) audio.getStreamVolume(AudioManager.STREAM_RING) / audio.getStreamMaxVolume(AudioManager.STREAM_RING);
            mPlayer.setVolume(currentVolume, currentVolume);
            mPlayer.setLooping(false);
            // the player of each sound is released when the sound ends
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mPlayer.start();
        }
    }
}
