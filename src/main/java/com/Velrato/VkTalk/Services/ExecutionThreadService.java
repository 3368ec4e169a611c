/*
 * Started service whose onCreate runs a thread that, every five seconds while Wi-Fi or mobile data
 * is connected, reads each file in the cache directory's queue folder and sends its text with
 * VKRequest.execSyncSendOnly. A file is deleted only after a send returns true, so failed items
 * stay queued and are retried on a later pass.
 */
package com.Velrato.VkTalk.Services;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.Velrato.VkTalk.VkApi.Base.VKRequest;

import java.io.File;
import java.io.FileInputStream;

public class ExecutionThreadService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service cannot be bound and runs only through startService.
        return null;
    }

    @Override
    public void onCreate()
    {
        // onCreate runs once per service instance, so repeated startService calls from
        // initLongPollService do not add more sender threads while the service is alive.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
            try
            {
                // The loop ends only when the thread is interrupted during sleep; exceptions
                // raised while reading or sending files are caught inside TrySendQueuedItems.
                while (true)
                {
                    TrySendQueuedItems();
                    sleep(5000);
                }
            }
            catch (InterruptedException e)
            {

            }
            }
        };
        thread.start();
    }

    private void TrySendQueuedItems()
    {
        ConnectivityManager connec =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // Если есть какое-либо соединение
        // A device without Wi-Fi or mobile hardware has no NetworkInfo of that type.
        if (connec != null &&
            (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED // WiFi
            || connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))
        { // Mobile
            try
            {
                File dir = getCacheDir();
                // The queue folder is the cache directory plus "/queue"; if it does not exist or
                // is not a directory, the pass does nothing.
                File queueDir = new File(dir.getCanonicalPath() + "/queue");
                if(queueDir != null && queueDir.isDirectory())
                {
                    String[] children = queueDir.list();
                    for (String file: children)
                    {
                        // Each file has its own try block, so one unreadable or failing item does
                        // not stop the rest of the pass.
                        try
                        {
                            File cacheFile = new File(queueDir,file);
                            FileInputStream  fis = new FileInputStream(cacheFile);
                            StringBuffer fileContent = new StringBuffer("");
                            byte[] buffer = new byte[1024];
                            int n;
                            while ((n = fis.read(buffer)) != -1)
                                fileContent.append(new String(buffer, 0, n));
                            fis.close();
                            if(VKRequest.execSyncSendOnly(fileContent.toString()) == true)
                            {
                                cacheFile.delete();
                            }
                        }
                        catch (Exception e)
                        {}
                    }
                }
            }
            catch (Exception e)
            {
                // Чет тут может пойти не так
            }
        }
    }
}
