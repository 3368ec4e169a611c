/*
 * Draws avatar bitmaps: single avatars get rounded corners, and up to four avatars are combined
 * into one square picture for a group chat. drawMultichatPhoto sizes its canvas from the screen
 * density in ApplicationData. It passes each avatar through getRoundedCornerBitmap before drawing
 * it into its part of the square.
 */
package com.Velrato.VkTalk.Helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.Velrato.VkTalk.ApplicationData;

import java.util.ArrayList;

public class BitmapHelper {
    /**
     * Only non-null inputs no larger than 100 pixels on both sides get a new rounded bitmap; null
     * gives a 1x1 transparent bitmap, and a larger input comes back as the same instance,
     * unchanged.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output;

        if(bitmap == null){
            output = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else if(bitmap.getWidth() > 100 || bitmap.getHeight() > 100){
            output = bitmap;
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears to transparent, so pixels outside the rounded rectangle stay empty.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            // The corner radius is 4 pixels and is not scaled by density.
            canvas.drawRoundRect(rectF, 4, 4, paint);
            // SRC_IN keeps the avatar's pixels only where the white shape was drawn, which cuts
            // off the corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }

        return output;
    }

    public static Bitmap drawMultichatPhoto(ArrayList<Bitmap> avatars){
        // 50 density-independent pixels: at density 2 the picture is 100 by 100.
        int width = (int) (50 * ApplicationData.getInstance().getDensity());
        int height = (int) (50 * ApplicationData.getInstance().getDensity());

        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width ,height);
        RectF rectF = new RectF(rect);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        // With fewer than two avatars nothing is drawn, and the picture stays transparent.
        if (avatars.size()==2)
        {
            // Each avatar's middle half fills one side: a 100-pixel-wide avatar gives source x 25
            // to 75, drawn at x 0 to 50 and 51 to 100 on a 100-pixel canvas.
            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(0)), new Rect(avatars.get(0).getWidth() / 4, 0, (avatars.get(0).getWidth() / 4) * 3, avatars.get(0).getHeight()), new Rect(0, 0, (width / 2), height), paint);
            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(1)), new Rect(avatars.get(1).getWidth() / 4, 0, (avatars.get(1).getWidth() / 4) * 3, avatars.get(1).getHeight()), new Rect((width / 2) + 1, 0, width, height), paint);
        }

        else if (avatars.size()==3)
        {
            // The first avatar's middle half fills the left side, and the other two, drawn whole,
            // fill the right quarters, top then bottom.
            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(0)), new Rect(avatars.get(0).getWidth() / 4, 0, (avatars.get(0).getWidth() / 4) * 3, avatars.get(0).getHeight()), new Rect(0, 0, (width / 2), height), paint);

            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(1)), new Rect(0, 0, avatars.get(1).getWidth(), avatars.get(1).getHeight()), new Rect((width / 2) + 1, 0, width, (height / 2)), paint);
            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(2)), new Rect(0, 0, avatars.get(2).getWidth(), avatars.get(2).getHeight()), new Rect((width / 2) + 1, (height / 2) + 1, width, height), paint);
        }

        else if (avatars.size()>=4)
        {
            // Quarters are filled top-left, bottom-left, top-right, bottom-right; avatars after
            // the fourth are not drawn.
            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(0)), new Rect(0, 0, avatars.get(0).getWidth(), avatars.get(0).getHeight()), new Rect(0, 0, (width / 2), (height / 2)), paint);

            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(1)), new Rect(0, 0, avatars.get(1).getWidth(), avatars.get(1).getHeight()), new Rect(0, (height / 2) + 1, (width / 2), height), paint);
            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(2)), new Rect(0, 0, avatars.get(2).getWidth(), avatars.get(2).getHeight()), new Rect((width / 2) + 1, 0, width, (height / 2)), paint);
            canvas.drawBitmap(getRoundedCornerBitmap(avatars.get(3)), new Rect(0, 0, avatars.get(3).getWidth(), avatars.get(3).getHeight()), new Rect((width / 2) + 1, (height / 2) + 1, width, height), paint);
        }

        return resultBitmap;
    }
}
