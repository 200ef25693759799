/*
 * A started, unbound service that keeps running until a local broadcast announces that the stored
 * edits were reported, and then stops itself.
 */
package com.solrebex.content;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Keeps the process alive while stored edits are sent, and stops once they are reported.
 */
public class KeepAliveSyncService extends Service {
    /**
     * Any such broadcast stops the service, whatever its extras.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered in onCreate and removed in onDestroy, so it lives exactly as
        // long as the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(ContentManager.CONTENT_STORED_EDITS_REPORTED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
