// Stand-in for the legacy GCM client library's GCMRegistrar (not served by any registry): registering
// makes up a local id, keeps it in the stand-in's own preferences and hands it to the app's
// GCMIntentService the way the push service would. No server is contacted.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_REG_ID = "registration_id";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Every device can use the stand-in.
    }

    /**
     * Only the service is checked, unlike the library, which also checks the permissions and
     * receivers the manifest must declare.
     */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(serviceIntent(context).getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Service not declared in the manifest: "
                    + serviceIntent(context).getComponent().getClassName());
        }
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = "stub-" + UUID.randomUUID();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
        context.startService(serviceIntent(context).setAction(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_REG_ID).commit();
        if (!regId.equals("")) {
            context.startService(serviceIntent(context).setAction(GCMBaseIntentService.ACTION_REGISTRATION)
                    .putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId));
        }
    }

    // The app's GCMBaseIntentService subclass, found by its conventional name.
    private static Intent serviceIntent(Context context) {
        return new Intent().setClassName(context, context.getPackageName() + ".GCMIntentService");
    }
}
