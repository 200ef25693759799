/*
 * Stand-in for GCMBroadcastReceiver of the legacy Google Cloud Messaging client library
 * (com.google.android.gcm, gcm.jar), which no registry serves. It hands each REGISTRATION or RECEIVE
 * intent on to the app's GCMBaseIntentService subclass.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    /** The fully qualified name of the service that handles the intents. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
