package com.Velrato.VkTalk.stub;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.Velrato.VkTalk.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device that hosts the app: starts the API stand-in server, points the app at it,
 * launches the activity that the manifest declares as the launcher under Robolectric, prints the
 * texts that the screen shows and writes a PNG screenshot to target/start.png.
 * With -Dphone=... -Dpassword=... it types them into the login form and presses the login button,
 * then shows the screen that opens (for the tabbed main screen, its first tab).
 * Run: mvn -q test -Dtest=AppStart (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        System.setProperty(Constants.serverProperty, server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            String phone = System.getProperty("phone");
            if (phone != null) {
                ((TextView) activity.findViewById(com.Velrato.VkTalk.R.id.loginEditText)).setText(phone);
                ((TextView) activity.findViewById(com.Velrato.VkTalk.R.id.passwordEditText)).setText(System.getProperty("password", ""));
                activity.findViewById(com.Velrato.VkTalk.R.id.loginButton).performClick();
                Intent next = null;
                for (int i = 0; i < 100 && next == null; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(activity).getNextStartedActivity();
                    while (next != null && next.getComponent().getClassName().endsWith("ProgressBarActivity"))
                        next = shadowOf(activity).getNextStartedActivity();
                }
                if (next != null) {
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    for (int i = 0; i < 20; i++) {
                        Thread.sleep(100);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                }
            }
            if (activity instanceof TabActivity) {
                // Robolectric's TabHost keeps the tabs' specs but starts no child activity: the host starts the
                // current tab's activity, with the tab activity as its parent.
                TabHost tabs = ((TabActivity) activity).getTabHost();
                for (String tag : new String[]{"dialogs", "contacts", "search", "settings"})
                    if (shadowOf(tabs).getSpecByTag(tag) != null)
                        System.out.println("Tab: " + ((TextView) shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView().findViewById(com.Velrato.VkTalk.R.id.title)).getText());
                Intent child = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
                activity = Robolectric.buildActivity(Class.forName(child.getComponent().getClassName()).asSubclass(Activity.class), child).setup().get();
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            FileOutputStream out = new FileOutputStream("target/start.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() != null ? "(" + text.getHint() + ")" : "");
            if (shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
