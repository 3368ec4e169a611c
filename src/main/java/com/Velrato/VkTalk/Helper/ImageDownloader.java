package com.Velrato.VkTalk.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads images in the background and sets them on the UI thread. The ImageView is tagged with the
 * url it was last bound to, so a recycled row never gets the image of an earlier binding. Loaded
 * bitmaps are kept per instance.
 */
public class ImageDownloader {
    public enum Mode { CORRECT }

    private final Handler handler;
    private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    private Mode mode = Mode.CORRECT;

    public ImageDownloader(Context context) {
        // Posts go to the main looper, so the bitmap is cached and set on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void download(String url, ImageView imageView) {
        download(new String[]{url}, imageView);
    }

    /**
     * Several urls make a chat collage (BitmapHelper.drawMultichatPhoto); empty entries and failed
     * loads are left out, and a single remaining image is shown on its own.
     */
    public void download(String[] urls, final ImageView imageView) {
        final ArrayList<String> urlList = new ArrayList<String>();
        for (String url : urls) {
            if (url != null && !url.equals("")) {
                urlList.add(url);
            }
        }
        // No url leaves the view as it is, but a load still running for it must not land.
        if (urlList.isEmpty()) {
            imageView.setTag(null);
            return;
        }
        // The urls in order make the cache key and the view tag. For example [a, b] gives "a|b",
        // so the same collage is found again, but [b, a] is a different entry.
        final String key = TextUtils.join("|", urlList);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setTag(key);
            imageView.setImageBitmap(cached);
            return;
        }
        // A view last bound to another url is cleared, so it does not show that image meanwhile.
        if (imageView.getTag() != null && !key.equals(imageView.getTag())) {
            imageView.setImageDrawable(null);
        }
        // Tagged before the load starts, so the result below can tell whether the view was bound
        // to something else meanwhile.
        imageView.setTag(key);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(urlList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load is not cached, so the next binding tries again.
                        if (bitmap != null) {
                            cache.put(key, bitmap);
                            // The view may have been rebound while loading; the bitmap is still
                            // cached for the next binding of this key.
                            if (key.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the urls one after another on the calling thread. Returns null when none loads or
     * composing the result throws.
     */
    private static Bitmap load(ArrayList<String> urls) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (String url : urls) {
            Bitmap bitmap = downloadBitmap(url);
            if (bitmap != null) {
                bitmaps.add(bitmap);
            }
        }
        try {
            if (bitmaps.size() == 0) {
                return null;
            } else if (bitmaps.size() == 1) {
                return BitmapHelper.getRoundedCornerBitmap(bitmaps.get(0));
            } else {
                return BitmapHelper.drawMultichatPhoto(bitmaps);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null on any failure, including data BitmapFactory cannot decode; the connection is
     * disconnected either way.
     */
    private static Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
