/*
 * A checkable chat-message row. Changing the checked state swaps the row background between
 * selected and normal message drawables, and turns the message text white when checked or black
 * when not. The isRight flag chooses the outgoing (right) or incoming (left) drawable set and
 * which child text view is recolored, so set it before changing the checked state.
 */
package com.Velrato.VkTalk.UIBase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Velrato.VkTalk.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private boolean isChecked;
    private boolean isRight;
    private TextView bodyTextView;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // The text view is looked up again on every call, so a later change to isRight still
        // recolors the matching child.
        if(isRight)
            bodyTextView = (TextView) findViewById(R.id.rightTextView);
        else
            bodyTextView = (TextView) findViewById(R.id.leftTextView);

        isChecked = checked;
        if (checked) {
            if(isRight())
                setBackgroundResource(R.drawable.dialog_message_out_selected);
            else
                setBackgroundResource(R.drawable.dialog_message_in_selected);

            bodyTextView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            if(isRight())
                setBackgroundResource(R.drawable.dialog_message_out_normal);
            else
                setBackgroundResource(R.drawable.dialog_message_in_normal);

            bodyTextView.setTextColor(Color.parseColor("#000000"));
        }
    }

    public boolean isChecked() {
        return isChecked;
    }
    /**
     * Toggling goes through setChecked, so the background and text color follow the new state
     * before the drawable state is refreshed.
     */
    public void toggle() {
        setChecked(!isChecked);
        this.refreshDrawableState();
    }
    public boolean isRight() {
        return isRight;
    }
    public void setRight(boolean isRight) {
        this.isRight = isRight;
    }
}
