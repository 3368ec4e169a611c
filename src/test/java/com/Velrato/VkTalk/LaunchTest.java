/*
 * Starts the app the way the launcher does and checks that the login form opens with the last
 * saved login filled in and the password field empty.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.Velrato.VkTalk.Services.SettingsService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsLoginFormWithSavedLogin() throws Exception {
        SettingsService.setLastLogin("79990000001");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the package's launch intent, so the test follows whatever
        // the manifest marks as launcher.
        Activity activity = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);

        assertEquals("79990000001", ((EditText) activity.findViewById(R.id.loginEditText)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.passwordEditText)).getText().toString());
    }
}
