package com.Velrato.VkTalk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Holds the decode that scales a picked image for upload, shared by ChangePhotoActivity and
 * DialogActivity.
 */
public class UploaderService
{
	/**
	 * Returns null when the file cannot be opened; the caller then fails on bitmap.compress and
	 * the whole upload is dropped by its catch.
	 */
	public static Bitmap decodeFile(File f)
	{
	    Bitmap b = null;

	    //Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    // Bounds pass only: it fills outWidth and outHeight and returns no bitmap.
	    o.inJustDecodeBounds = true;

	    try {
	        FileInputStream fis = new FileInputStream(f);
	        // If the file is not a decodable image, outWidth and outHeight stay -1, the loop below
	        // never runs, and scale stays 1.
	        BitmapFactory.decodeStream(fis, null, o);

	        // Double the sample size while both halved sides stay at least 600 px
	        int scale = 1;
	        // Keeps both sides at 600 px or more after sampling. For example, 2592x1944 stops at
	        // scale 2 (1296x972), because a further halving would give 648x486.
	        while (o.outWidth / scale / 2 >= 600 && o.outHeight / scale / 2 >= 600) {
	            scale *= 2;
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        // Always a power of two, since the loop only doubles it; 1 decodes at full size.
	        o2.inSampleSize = scale;
	        // The first stream was read by the bounds pass, so a fresh stream is opened for the
	        // real decode.
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, o2);
	    } catch (FileNotFoundException e) {
	    }
	    return b;
	}
}
