/*
 * Receives GCM push messages and turns them into status bar notifications, and reports the
 * device's registration changes to the server. onMessage routes each message by the sender in its
 * from extra, either to the app's own handler or to the handler for the second sender ID. Both
 * handlers build on defaultBuilder and post under the numeric value of a Type, so a newer message
 * of the same type replaces the older one. Invitation notifications get Accept and Decline buttons
 * that start ActionService. ActionService then removes the notification through
 * cancelInvitationNotifications and sends the answer through post.
 */
package com.solrebex.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.api.SessionApi;
import com.solrebex.api.StayApiBase;
import com.solrebex.api.UserApi;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NotificationService extends GCMBaseIntentService {
    /**
     * Sent as a local broadcast whenever an invitation that carries an ID arrives.
     */
    public static final String RECEIVED_INVITATION = "com.solrebex.notifications.received_invitation";
    /**
     * These are the actions of the button intents; ActionService compares incoming actions against
     * these two values.
     */
    public static final String ACCEPT_INVITATION = "com.solrebex.notifications.accept_invitation";
    public static final String DECLINE_INVITATION = "com.solrebex.notifications.decline_invitation";

    private static final String TAG = NotificationService.class.getSimpleName();

    public NotificationService() {
        // The superclass is given the sender ID string, and onMessage accepts this same string in
        // the from extra.
        super("YOUR_GCM_SENDER_ID");
        Utils.d(TAG, "NotificationService created: " + this);
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
        // Messages without a from extra, or from any other sender, produce no notification.
        String from = intent.getStringExtra("from");

        if(from != null) {
            if (from.equals("YOUR_GCM_SENDER_ID")) {
                handleStayNotification(intent);
            } else if (from.equals("YOUR_MIXPANEL_SENDER_ID")) {
                handleMixpanelNotification(intent);
            } else {
                Utils.d(TAG, "Skipped notification. From did not match. from was: " + from);
            }
        }        
    }

    private void handleStayNotification(Intent intent) {
        String from = intent.getStringExtra("from");

        String num = intent.getStringExtra("Type");
        String guideID = intent.getStringExtra("ObjectID");
        String imageID = intent.getStringExtra("UserImageID");
        String invitationID = intent.getStringExtra("InvitationID");
       
        // A message without the Message extra is dropped. Its HTML markup is reduced to plain text
        // for the notification.
        if(intent.getStringExtra("Message") != null) {
            String message = Html.fromHtml(intent.getStringExtra("Message")).toString();
            
            Utils.d(TAG, "Push notification received, this: " + this + " extras: " + intent.getExtras().toString());

            // This repeats the sender check from onMessage, so only this sender reaches the rest
            // of the method.
            if (from != null && from.equals("YOUR_GCM_SENDER_ID")) {
                // Notifications are shown only while a user is logged in.
                if (!SessionApi.isLoggedIn(this)) {
                    Utils.d(TAG, "Skipped notification. User not logged in");
                } else {
                    // The Type extra holds a number. Anything that isn't one of the enum values
                    // becomes UNKNOWN and is neither shown nor tracked.
                    Type type = NotificationService.Type.fromString(num);

                    if (type != Type.UNKNOWN) {
                        TrackingData data = new TrackingData("ShowNotification");
                        data.setMessage(message);
                        data.setVia("FromRemote");
                        data.setContent(intent.getExtras().toString());
                        Tracker.track(data);

                        String action;
                        // Invitations open the invite list; every other type opens the guide whose
                        // ID arrived in ObjectID.
                        switch (type) {
                            case GUIDE_INVITE:
                                action = "com.solrebex.action.fetch_invites";
                                break;
                            default:
                                action = "com.solrebex.action.view_guide";
                                break;
                        }

                        NotificationCompat.Builder builder = defaultBuilder(this, type, message);
                        // The type's value is used as the request code, so each type keeps its own
                        // PendingIntent and one type's extras can't overwrite another's.
                        builder.setContentIntent(getAppIntent(action, guideID, type.getValue()));
                        
                        // The string 0 is treated like a missing image ID. The download runs
                        // inline on the service's worker thread, and a failed fetch leaves the
                        // notification without a large icon.
                        if(imageID != null && imageID.length() > 0 && !imageID.equals("0")) {
                            Bitmap userImage = getUserImage(imageID);
                            
                            if(userImage != null) {
                                builder.setLargeIcon(userImage);    
                            }
                        }

                        // Buttons are added only for invitations that carry an ID. The broadcast
                        // lets a listening screen react to the new invitation.
                        if(type == Type.GUIDE_INVITE && invitationID != null && invitationID.length() > 0) {
                            builder.addAction(R.drawable.notification_accept, "Accept", getActionIntent(ACCEPT_INVITATION, invitationID));
                            builder.addAction(R.drawable.notification_decline, "Decline", getActionIntent(DECLINE_INVITATION, invitationID));
                            
                            LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(this);
                            mBroadcastManager.sendBroadcast(new Intent(RECEIVED_INVITATION));
                        }

                        NotificationManager mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification ID is the type's value, for example 6 for an
                        // invitation, and cancelInvitationNotifications relies on that ID.
                        mNotifyManager.notify(type.getValue(), builder.build());
                    }
                }
            } else {
                Utils.d(TAG, "Skipped notification. From did not match. from was: " + from);
            }
        }
    }

    /**
     * Basic default notification.
     *
     * @param context context
     * @param type type
     * @param message message
     * @return notification
     */
    public static NotificationCompat.Builder defaultBuilder(Context context, Type type, String message) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.notification_icon);
        // The title is the app name, a colon and the type's display text, for example the app name
        // followed by ': Guide invitation'.
        builder.setContentTitle(context.getString(R.string.app_name) + ": " + type);
        builder.setContentText(message);
        // Auto cancel removes the notification when it is tapped.
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        return builder;        
    }

    /**
     * Handles the notification for marketing communications from MixPanel.
     *
     * @param intent intent
     */
    private void handleMixpanelNotification(Intent intent) {
        
        // Only messages that carry mp_message are shown. The url extra is also unescaped from HTML
        // before parsing, so entities such as &amp; become plain characters.
        if(intent.getStringExtra("mp_message") != null) {
            String message = Html.fromHtml(intent.getStringExtra("mp_message")).toString();
            Uri url = null;

            if (intent.getStringExtra("url") != null){
                url = Uri.parse(Html.fromHtml(intent.getStringExtra("url")).toString());
            }

            String action = "com.solrebex.action.view_guide";
            String guideID = "";
            
            Type type = Type.MIXPANEL_MESSAGE;
            
            NotificationCompat.Builder builder = defaultBuilder(this, type, message);

            // A url opens CitiesActivity with that URI as its data; otherwise the view guide
            // action is used with an empty guide ID.
            if (url != null) {
                builder.setContentIntent(getAppIntent(url));
            } else {
                builder.setContentIntent(getAppIntent(action, guideID, type.getValue()));
            }

            NotificationManager mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the value 200, so each new message of this kind replaces the previous
            // one.
            mNotifyManager.notify(type.getValue(), builder.build());
        }
    }

    /**
     * Gets the base app intent
     * 
     * @param url url
     * @return appIntent
     */
    private PendingIntent getAppIntent(Uri url) {
        Intent appIntent = new Intent(this, CitiesActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.setData(url);
        
        // This app intent uses request code 0. A later intent with the same action and data
        // matches this one, because extras are not compared, and FLAG_CANCEL_CURRENT cancels the
        // earlier PendingIntent.
        return PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);        
    }

    /**
     * Get the intent for the app
     *
     * @param action The action to take
     * @param objectID The object id to send
     * @param requestCode The notification's Type value, so each type keeps its own PendingIntent
     * @return
     */
    private PendingIntent getAppIntent(String action, String objectID, int requestCode) {
        Intent appIntent = new Intent(this, CitiesActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (action != null) {
            // A null action leaves the intent without one, and the object ID is added as an extra
            // even when it is null.
            appIntent.setAction(action);
        }

        appIntent.putExtra("com.solrebex.guide_id", objectID);

        return PendingIntent.getActivity(this, requestCode, appIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getActionIntent(String action, String invitationID) {
        Intent intent = new Intent(this, ActionService.class);
        intent.setAction(action);
        intent.putExtra("com.solrebex.invitation_id", invitationID);
        // Both buttons use request code 0 but differ in action, so they stay separate
        // PendingIntents. FLAG_UPDATE_CURRENT gives an existing one with the same action the
        // newest invitation ID.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Bitmap getUserImage(String userImageID) {
        // Fetch the user image
        float density = getResources().getDisplayMetrics().density;
        // The image is requested as a square 64 density-independent pixels wide, converted to
        // pixels; for example, density 2.0 gives 128 and a URL ending in /128x128/.
        int size = (int)(64 * density);

        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = null;
            url = new URL(StayApiBase.STAY_SCALEIMAGE_URL + userImageID + "/" + size + "x" + size + "/");
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("User-Agent", Utils.getUserAgentString(this));

            in = new BufferedInputStream(urlConnection.getInputStream());
            // decodeStream yields null for data it can't decode, and any I/O failure also ends in
            // null, so callers must check the result.
            return BitmapFactory.decodeStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream and the connection are released on every path, including the early
            // return.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onError(Context context, String errorId) {
        Utils.d(TAG, "Received error: " + errorId);
    }

    /**
     * Registers the device with the user API.
     * 
     * @param context context
     * @param registrationId registration id
     */
    public static void registerDevice(Context context, String registrationId) {
        // The response only reaches the handler, which logs it.
        UserApi.registerDevice(context, registrationId, new RegisterDeviceResponseHandler());
    }

    /**
     * Cancels all notifications and unregisters the device from GCM.
     * 
     * @param context context
     */
    public static void unregisterDevice(Context context) {
        // Notifications are cancelled first, then GCM unregistration starts; the server is told in
        // onUnregistered.
        cancelAllNotifications(context);
        GCMRegistrar.unregister(context);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager mNotifyManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancelAll();
    }

    public static void cancelInvitationNotifications(Context context) {
        NotificationManager mNotifyManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted under the invitation type's value with no tag.
        mNotifyManager.cancel(Type.GUIDE_INVITE.getValue());
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Utils.d(TAG, "Device registered: regId = " + registrationId);

        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("Action", "AddDevice"));
        values.add(new BasicNameValuePair("DeviceType", "android"));
        values.add(new BasicNameValuePair("DeviceID", registrationId));

        // The server learns the new registration ID through a form post, made synchronously on the
        // service's worker thread.
        post(this, StayApiBase.STAY_API_USER_URL, values);

        // Track GCM Token
        Tracker.onRegistered(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Utils.d(TAG, "Device unregistered: regId = " + registrationId);

        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("Action", "RemoveDevice"));
        values.add(new BasicNameValuePair("DeviceType", "android"));
        values.add(new BasicNameValuePair("DeviceID", registrationId));

        // This mirrors onRegistered, using the RemoveDevice action.
        post(this, StayApiBase.STAY_API_USER_URL, values);

        // Track GCM Token
        Tracker.onUnregistered(context, registrationId);
    }

    public static void post(Context context, String url, List<NameValuePair> values){
        // The POST blocks, so it must run off the main thread, as both of its callers here do. A
        // null argument makes it do nothing, and failures are only printed, never reported to the
        // caller.
        if(context == null || url == null || values == null)
            return;

        HttpPost method = new HttpPost(url);
        try {
            method.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return;
        }

        HttpContext mHttpContext = new BasicHttpContext();
        PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        // The persistent cookie store is attached so that the request carries the app's stored
        // cookies.
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        AndroidHttpClient client = AndroidHttpClient.newInstance(Utils.getUserAgentString(context), context);

        try {
            HttpResponse response = client.execute(method, mHttpContext);
            int status = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();
            // The body is read only for the debug log, then consumed so the connection is
            // released.
            String data = entity != null ? EntityUtils.toString(entity) : null;

            Utils.d(TAG, "Url: " + url + " Code: " + status + " Content: " + data);

            if (entity != null) {
                entity.consumeContent();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The client is closed after every call, and a new one is created for each request.
        client.close();
    }

    /**
     * Register device response handler.
     */
    static class RegisterDeviceResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(String responseData) {
            Utils.d(TAG, "RegisterDeviceResponseHandler success: " + responseData);
        }

        @Override
        public void onFailure(Throwable error) {
            Utils.d(TAG, "RegisterDeviceResponseHandler failure: " + error.getMessage());
        }
    }

    /**
     * The values are the numeric codes sent in the push Type extra. They are also used as
     * notification IDs and request codes, and there is no value 2.
     */
    public enum Type {
        GUIDE_COMMENT(1), 
        GUIDE_JOINED(3), 
        GUIDE_PLACE_ADDED(4), 
        GUIDE_PLACE_COMMENT(5), 
        GUIDE_INVITE(6), 
        GUIDE_CREATE(7), 
        DOWNLOAD_CITY(8), 
        USER_HOTEL(9), 
        APP_SYNCED(100), 
        MIXPANEL_MESSAGE(200), 
        UNKNOWN(Integer.MAX_VALUE);

        private int mValue;

        private Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            // This text appears in notification titles; UNKNOWN falls through to an empty string.
            switch (this) {
                case GUIDE_COMMENT:
                    return "Guide commented";
                case GUIDE_JOINED:
                    return "Joined guide";
                case GUIDE_PLACE_ADDED:
                    return "Place added";
                case GUIDE_PLACE_COMMENT:
                    return "Place commented";
                case GUIDE_INVITE:
                    return "Guide invitation";
                case APP_SYNCED:
                    return "App synced";
                case MIXPANEL_MESSAGE:
                    return "Message";
                case GUIDE_CREATE:
                    return "New guide created";
                case DOWNLOAD_CITY:
                    return "City downloaded";
                case USER_HOTEL:
                    return "Recommended Venue";
                default:
                    return "";
            }
        }

        /**
         * Parses the string and returns the type with that value; for example, "6" gives
         * GUIDE_INVITE and "2" gives UNKNOWN. For a null or non-numeric string, parseInt throws
         * NumberFormatException, which is caught, so that input also yields UNKNOWN.
         */
        public static Type fromString(String string) {
            Type type = Type.UNKNOWN;
            
            try {
                int value = Integer.parseInt(string);
                Type[] types = values();
                
                for(Type t : types) {
                    if(value == t.getValue()) {
                        return t;
                    }
                }
            } catch(NumberFormatException e) {}
            
            return type;
        }
    }
}
