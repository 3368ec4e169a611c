/*
 * Loads two typefaces from the app's assets once, in Initialize, and exposes them through the
 * static Instance, which stays null until Initialize runs.
 */
package com.Velrato.VkTalk.Helper;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
    public static FontHelper Instance = null;

    public static void Initialize(Context context){
        Instance = new FontHelper(context);
    }

    public final Typeface Helvetica;
    public final Typeface MyriadPro;

    private FontHelper(Context context){
        Helvetica = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica.ttf");
        MyriadPro = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro_Bold.ttf");
    }
}
