/*
 * Links the device to push delivery: initGCM obtains a GCM registration id and stores it as the
 * device token, pushSubscribe sends that stored token to the API through AccountRegisterDevice,
 * and pushUnsubscribe withdraws it with AccountUnregisterDevice. Both API calls read the token at
 * call time, so they send whatever was stored before them.
 */
package com.Velrato.VkTalk.Services;

import android.app.Activity;
import android.os.Build;

import com.Velrato.VkTalk.VkApi.Method.AccountRegisterDevice;
import com.Velrato.VkTalk.VkApi.Method.AccountUnregisterDevice;
import com.google.android.gcm.GCMRegistrar;

public class GCMService
{
    public static void pushSubscribe()
    {
        // GCM needs Android 2.2 (FROYO) or later, so on older versions nothing is registered;
        // LongPollService then keeps polling even while the app is inactive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            AccountRegisterDevice registerDevice = new AccountRegisterDevice(SettingsService.getDeviceToken());
            // Both callbacks are empty, so the outcome of the request is ignored and nothing is
            // retried.
            registerDevice.setCallback(new AccountRegisterDevice.Callback()
            {
                @Override
                public void success(Integer response)
                {

                }

                @Override
                public void fail(int error_code, String error_msg)
                {

                }

            });
            registerDevice.execAsync();
        }
    }

    public static void pushUnsubscribe()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            AccountUnregisterDevice unregisterDevice = new AccountUnregisterDevice(SettingsService.getDeviceToken());
            unregisterDevice.setCallback(new AccountUnregisterDevice.Callback()
            {
                @Override
                public void success(Integer response)
                {

                }

                @Override
                public void fail(int error_code, String error_msg)
                {

                }

            });
            unregisterDevice.execAsync();
        }
    }

    public static void initGCM(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            try
            {
                // checkDevice and checkManifest throw when the device or the manifest lacks GCM
                // support; the catch below then skips registration without a trace.
                GCMRegistrar.checkDevice(activity);
                GCMRegistrar.checkManifest(activity);
                // The registration of an earlier start is kept and its id stored.
                String regId = GCMRegistrar.getRegistrationId(activity);
                // An empty id means no registration; register is asynchronous, so the id read
                // right after may still be empty: GCMIntentService.onRegistered stores the new one.
                if (regId.equals(""))
                {
                    GCMRegistrar.register(activity, "YOUR_GCM_SENDER_ID");
                    regId = GCMRegistrar.getRegistrationId(activity);
                }
                if (!regId.equals(""))
                    SettingsService.setDeviceToken(regId);
            }
            catch (Exception e)
            {
            }
        }
    }
}
