/*
 * Stand-in for GCMBaseIntentService of the legacy Google Cloud Messaging client library
 * (com.google.android.gcm, gcm.jar), which no registry serves. It turns the intents that
 * GCMBroadcastReceiver hands on into onRegistered / onUnregistered / onError / onMessage calls and keeps
 * GCMRegistrar's stored registration id up to date.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                onRegistered(this, regId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                String oldId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
                onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            }
        }
    }
}
