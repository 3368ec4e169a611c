/*
 * Keeps string values by key in an in-memory map shared by the whole process, and mirrors each
 * value to a file of the same name in the app cache directory. addCacheEntry writes both copies.
 * getCacheEntry answers from memory first; on a miss it reads the file and refills the map from
 * it. Each record carries a millisecond time: the write time for entries made in memory, or the
 * file's last-modified time for entries loaded from disk.
 */
package com.Velrato.VkTalk.VkApi.Cache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Date;
import java.util.HashMap;

public class VKCache {
    /**
     * Static, so every VKCache instance reads and writes this one map.
     */
    private static final HashMap<String,CacheRecord> cache = new HashMap<String, CacheRecord>();

    public void addCacheEntry(Context context, String key, String value){
        cache.remove(key);
        cache.put(key, new CacheRecord(value, new Date().getTime()));

        // The key is used directly as the file name, so it must be a valid file name inside the
        // cache directory.
        File file = new File(context.getCacheDir(), key);
        // Failures while creating or writing the file are ignored, and the memory entry set above
        // stays in place either way.
        try{
            file.delete();
            file.createNewFile();
            FileWriter fw = new FileWriter(file);
            fw.write(value);
            fw.close();
        }
        catch (Exception e){
        }
    }

    public CacheRecord getCacheEntry(Context context, String key){
        CacheRecord record = cache.get(key);
        try {

            if (record==null){

                File cacheFile = new File(context.getCacheDir(), key);
                // A missing or unreadable file throws here, and the method then returns null.
                FileInputStream fis = new FileInputStream(cacheFile);
                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int readBytes;

                while ((readBytes = fis.read(buffer)) != -1) {
                    fileContent.write(buffer, 0, readBytes);
                }
                fis.close();
                // The bytes are decoded once, whole, so that no character is split between reads;
                // the memory copy and the returned record both carry the file's last-modified time.
                cache.put(key, new CacheRecord(fileContent.toString(), cacheFile.lastModified()));
                // The caller gets a separate record object with the same contents as the one
                // stored in the map.
                return new CacheRecord(fileContent.toString(), cacheFile.lastModified());
            }
        }
        catch (Exception e){
            record=null;
        }
        return record;
    }

    /**
     * As an inner non-static class, each record needs an enclosing VKCache instance and keeps a
     * reference to it.
     */
    public class CacheRecord{
        public String value;
        public Long time;

        public CacheRecord(String _value, Long _time){
            this.value = _value;
            this.time = _time;
        }
    }
}
