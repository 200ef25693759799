package com.solrebex.notifications;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class NotificationReceiver extends GCMBroadcastReceiver {

    /**
     * Names the intent service that handles incoming GCM messages.
     * 
     * @param context context
     * @return class name of the notification service
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // Must match NotificationService's fully qualified name; renaming or moving that class
        // stops message delivery.
        return "com.solrebex.notifications.NotificationService";
    }

}
