package com.solrebex.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands each connectivity change on to the app as local broadcasts under the names its listeners use.
 */
public class NetworkChangeReceiver extends BroadcastReceiver
{
	public static final String NETWORK_CONNECTION_DETECTED = "com.solrebex.http.network_connection_detected";
	public static final String NETWORK_CONNECTION_CHANGED = "com.solrebex.http.network_connection_changed";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		broadcastManager.sendBroadcast(new Intent(NETWORK_CONNECTION_DETECTED));
		broadcastManager.sendBroadcast(new Intent(NETWORK_CONNECTION_CHANGED));
	}
}
