/*
 * A toggle button that, after each standard draw, applies the shared MyriadPro typeface from
 * FontHelper and a text size of 15 scaled pixels.
 */
package com.Velrato.VkTalk.UIBase;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.Velrato.VkTalk.Helper.FontHelper;

public class ToggleButtonMyriadBold extends ToggleButton {

    public ToggleButtonMyriadBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ToggleButtonMyriadBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonMyriadBold(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // These are set after super.onDraw, so the first frame is drawn with the earlier typeface
        // and size.
        setTypeface(FontHelper.Instance.MyriadPro);
        setTextSize(15);
    }
}
