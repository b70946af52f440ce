// Stand-in for Google's push service (C2DM, in the package com.google.android.gsf), which can't be
// had: it answers the app's REGISTER service intent and delivers messages to it, both as broadcasts
// through the system, as on a device. Nothing leaves the process; see README.md.
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.UUID;

public final class PushService {
    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private PushService() {
    }

    /**
     * Answers a REGISTER service intent (extras "app", the app's PendingIntent, and "sender") with a
     * REGISTRATION broadcast to the app's package: a new "registration_id", or the "error"
     * SERVICE_NOT_AVAILABLE when the device has no connection.
     */
    public static void register(Context context, Intent registerIntent) {
        // The sender extra is never read, so no sender is refused with INVALID_SENDER as the real
        // service does. Only a missing connection gives an error here, never ACCOUNT_MISSING or
        // the service's other errors.
        PendingIntent app = registerIntent.getParcelableExtra("app");
        Intent registration = toApp(REGISTRATION, app.getCreatorPackage());
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            registration.putExtra("error", "SERVICE_NOT_AVAILABLE");
        } else {
            registration.putExtra("registration_id", UUID.randomUUID().toString());
        }
        context.sendBroadcast(registration);
    }

    /** Delivers a message to the app of the context: a RECEIVE broadcast with its string extras. */
    public static void deliver(Context context, Bundle message) {
        Intent receive = toApp(RECEIVE, context.getPackageName());
        for (String key : message.keySet()) {
            Object value = message.get(key);
            if (value instanceof String) {
                receive.putExtra(key, (String) value);
            }
        }
        context.sendBroadcast(receive);
    }

    private static Intent toApp(String action, String packageName) {
        return new Intent(action).setPackage(packageName).addCategory(packageName);
    }
}
