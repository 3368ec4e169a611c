/*
 * Keeps a long poll loop running against the API's long poll server. onCreate asks for server, key
 * and ts through MessagesGetLongPollServer; on success they are saved in SettingsService and a new
 * thread starts GetLongPollUpdate, which makes one blocking request with them, stores the new ts
 * and hands each update array to an AsyncTask that broadcasts it. The loop then repeats, fetches
 * fresh server data after a failed response, or stops when background work is off or push delivery
 * can take over while the app is inactive.
 */
package com.Velrato.VkTalk.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.Velrato.VkTalk.AppSharedPreferences;
import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.VkApi.Base.VkLongPollRequests;
import com.Velrato.VkTalk.VkApi.DataStructures.LongPollServerData;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetLongPollServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LongPollService extends Service
{
    private AppSharedPreferences appSharedPreferences;

    /**
     * Event codes are matched against element 0 of each update array; only codes with a case in
     * parseUpdateItem's switch lead to a broadcast, so 51 and 70 are dropped.
     */
    private static class EventCode
    {
        public static final int MESSAGE_DELETED = 0;
        public static final int MESSAGE_FLAGS_CHANGED = 1;
        public static final int MESSAGE_FLAGS_SET = 2;
        public static final int MESSAGE_FLAGS_CLEAR = 3;
        public static final int MESSAGE_ADD = 4;

        public static final int CHAT_PARAM_CHANGED = 51;

        public static final int USER_VOICE_CALL = 70;
        public static final int USER_DIALOG_TYPING = 61;
        public static final int USER_CHAT_TYPING = 62;
        public static final int FRIEND_ONLINE = 8;
        public static final int FRIEND_OFFLINE = 9;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        appSharedPreferences = new AppSharedPreferences(this);
        ApplicationData.getInstance().setAppSharedPreferences(appSharedPreferences);

        getLongPollServer();
    }

    private void GetLongPollUpdate()
    {
        String server = SettingsService.getLongPollServerKey();
        String key = SettingsService.getLongPollKey();
        String ts = SettingsService.getLongPollTsKey();

        // This blocks the calling thread; GetLongPollUpdate is only reached from the thread
        // started in getLongPollServer's success callback or from itself.
        JSONObject result = (new VkLongPollRequests()).doRequest(server, key, ts);
        boolean resState = parseLongPollResponse(result);
        // With background work off, push registration is withdrawn and polling stops here with no
        // further request.
        if (!SettingsService.getBackgroundEnabled())
            GCMService.pushUnsubscribe();
        else
        {
            // Polling continues while the app is active, or always on devices without GCM support;
            // otherwise push delivery takes over, polling ends and clearState resets
            // BackgroundOperationsService.updated.
            if (!SettingsService.getBackgroundEnabled() || SettingsService.getAppActive() || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            {
                // True repeats the poll with the newly stored ts as a nested call on the same
                // thread; false means the response failed or could not be read, so server, key and
                // ts are requested again.
                if(resState)
                    GetLongPollUpdate();
                else
                    getLongPollServer();
            }
            else
                BackgroundOperationsService.clearState();
        }
    }

    private void getLongPollServer()
    {
        MessagesGetLongPollServer getLongPollRequest = new MessagesGetLongPollServer();
        getLongPollRequest.setCallback(new MessagesGetLongPollServer.Callback()
        {
            @Override
            public void success(LongPollServerData longPollServer)
            {
                SettingsService.setLongPollKey(longPollServer.key);
                SettingsService.setLongPollServerKey(longPollServer.serverUrl);
                SettingsService.setLongPollTsKey(longPollServer.ts);
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        GetLongPollUpdate();
                    }
                };
                thread.start();
            }

            @Override
            public void fail(int error_code, String error_msg)
            {
                // On failure the request is repeated after five seconds on a fresh thread, with no
                // limit, until one succeeds.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            sleep(5000);
                            getLongPollServer();
                        }
                        catch (InterruptedException e)
                        {

                        }
                    }
                };
                thread.start();
            }
        });
        getLongPollRequest.execAsync();
    }

    private boolean parseLongPollResponse(JSONObject response)
    {
        // Returns true only when the response is not null, has no "failed" field, and both ts and
        // every update array were read; otherwise the caller requests new server data.
        boolean result = false;
        if (response != null)
        {
            try
            {
                // the updates are only parsed when there is no "failed" field
                String error_msg = response.getString("failed");
            }
            catch (Exception e)
            {
                // Reaching this block means getString threw because there is no "failed" field,
                // which is the normal path for a good response.
                try
                {
                    SettingsService.init(this);
                    String ts = response.getString("ts");
                    // ts is saved before the updates are handled, so it stays stored even when a
                    // later update item fails to parse and the method returns false.
                    SettingsService.setLongPollTsKey(ts);

                    JSONArray responseArray = response.getJSONArray("updates");

                    for (int i = 0; i < responseArray.length(); i++)
                    {
                        parseUpdateItem(responseArray.getJSONArray(i));
                    }
                    result = true;
                }
                catch (Exception e1)
                {
                    ;
                }
            }
        }
        return result;
    }

    private void parseUpdateItem(JSONArray updateItem)
    {
        int eventCode = updateItem.optInt(0);
        // While the app is not active, only new messages are passed on; deletions, flag changes,
        // typing and presence events are dropped.
        if ( SettingsService.getAppActive() || eventCode == EventCode.MESSAGE_ADD)
        {
            switch (eventCode)
            {
                case EventCode.MESSAGE_DELETED:
                    new MessageDeletedAsyncTask(this).execute(updateItem);
                    break;
                // Codes 1, 2 and 3 all go to MessageFlagChangedAsyncTask, which reads element 0
                // itself to tell them apart.
                case EventCode.MESSAGE_FLAGS_CHANGED:
                    new MessageFlagChangedAsyncTask(this).execute(updateItem);
                    break;
                case EventCode.MESSAGE_FLAGS_SET:
                    new MessageFlagChangedAsyncTask(this).execute(updateItem);
                    break;
                case EventCode.MESSAGE_FLAGS_CLEAR:
                    new MessageFlagChangedAsyncTask(this).execute(updateItem);
                    break;
                case EventCode.MESSAGE_ADD:
                    new MessageReceivedAsyncTask(this).execute(updateItem);
                    break;
                case EventCode.USER_DIALOG_TYPING:
                    new UserDialogTypingAsyncTask(this, false).execute(updateItem);
                    break;
                case EventCode.USER_CHAT_TYPING:
                    new UserDialogTypingAsyncTask(this, true).execute(updateItem);
                    break;
                case EventCode.FRIEND_ONLINE:
                    new FriendOnlineAsyncTask(this).execute(updateItem);
                    break;
                case EventCode.FRIEND_OFFLINE:
                    new FriendOfflineAsyncTask(this).execute(updateItem);
                    break;
            }
        }
    }

    @Override
    public void onDestroy()
    {

    }
}
