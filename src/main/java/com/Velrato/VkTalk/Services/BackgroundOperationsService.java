/*
 * Starts background work for the app: when the background setting is on, it registers the device
 * for push delivery and restarts the long poll service together with the queue sender service. The
 * static updated flag records that this ran; LongPollService clears it through clearState when it
 * stops polling and leaves delivery to push.
 */
package com.Velrato.VkTalk.Services;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;

public class BackgroundOperationsService
{
    public static boolean updated = false;

    public static void clearState()
    {
        updated = false;
    }

    public static void updateBackgroundState(Activity activity)
    {
            if (SettingsService.getBackgroundEnabled())
            {
                GCMService.pushSubscribe();
                initLongPollService(activity);
            }
            // updated becomes true even when the setting is off and nothing was started.
            updated = true;
    }

    // checks whether any running service belongs to the app's process
    @SuppressWarnings("unchecked")
    private static boolean isLongpollRunning(Activity activity)
    {
        ActivityManager manager = (ActivityManager)activity.getSystemService(activity.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if ("com.Velrato.VkTalk".equals(service.process))
                return true;
        }
        return false;
    }

    public static void initLongPollService(Activity activity)
    {
        // restart the long poll service, then start the queue sender
        try
        {
            activity.stopService(new Intent(activity, LongPollService.class));
        }
        catch (Exception e)
        {

        }
        try
        {
            activity.startService(new Intent(activity, LongPollService.class));
        }
        catch (Exception e)
        {

        }
        activity.startService(new Intent(activity, ExecutionThreadService.class));
    }

}
