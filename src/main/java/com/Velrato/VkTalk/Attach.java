/*
 * Serializable attachment record holding a preview string, which getFileName also returns, plus a
 * preview bitmap and a ready flag. The bitmap is transient, so serializing drops it and a
 * deserialized Attach has no image until setPreviewImage runs again.
 */
package com.Velrato.VkTalk;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Attach implements Serializable {
    public String preview;
    private transient Bitmap previewImage;
    private boolean isReady;

    public Attach(String preview) {
        this.preview = preview;
    }
   

    public String getFileName() {
		return preview;
	}

	public Bitmap getPreviewImage() {
		return previewImage;
	}

	public boolean isReady() {
		return isReady;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public void setPreviewImage(Bitmap previewImage) {
		this.previewImage = previewImage;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}
}
