package com.Velrato.VkTalk.UIBase;

import android.app.Activity;

import com.Velrato.VkTalk.Services.BackgroundOperationsService;

/**
 * Common base of the tab screens. Coming to the front, it starts the background work again when
 * LongPollService has ended its loop (clearState), and leaves it alone while it still runs.
 */
public class VKActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        // On every return to the front only this flag decides; while it is still set, the
        // background work is not restarted.
        if (!BackgroundOperationsService.updated)
            BackgroundOperationsService.updateBackgroundState(this);
    }
}
