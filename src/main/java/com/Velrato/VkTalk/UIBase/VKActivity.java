package com.Velrato.VkTalk.UIBase;

import android.app.Activity;

/**
 * Common base of the tab screens; it adds nothing to Activity.
 */
public class VKActivity extends Activity {
}
