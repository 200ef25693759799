/*
 * Mirrors city download progress in one status bar notification, driven by local broadcasts from
 * the downloader. A single instance registers its receiver once, when it is created, and routes
 * START, PROGRESS and DONE/CANCELED/FAILED broadcasts to start, update and done with the city ID.
 * Two collections carry state between those calls: the active list feeds the progress bar, the
 * title and the per-city inbox lines, and the completed map records how each finished city ended.
 * When the last active city finishes, the notification shows the successful cities or is
 * cancelled. The builder and the completed map are then reset, so the next start begins fresh.
 */
package com.solrebex.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.solrebex.FileUtils;
import com.solrebex.R;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CityDownloadNotification {

    private static final String TAG = "CityDownloadNotification";
    
    /**
     * One StyleSpan instance is reused to bold the city name in every inbox line.
     */
    private static final StyleSpan BOLD_SPAN = new StyleSpan(Typeface.BOLD);
    private static CityDownloadNotification singleton = null;

    /**
     * Together with TAG this forms the key used by every notify and cancel call here, so each post
     * replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    
    /**
     * The reasons are string resource IDs. done stores one per city, and the completed lines show
     * that resource's text for successful cities.
     */
    private static final int REASON_DONE = R.string.city_download_done;
    private static final int REASON_CANCEL = R.string.city_download_canceled;
    private static final int REASON_FAILED = R.string.city_download_failed;

    private Context mContext;
    private android.support.v4.app.NotificationCompat.Builder mNotification;
    private final NotificationManager mNotifyManager;
    private BroadcastReceiver mBroadcastReceiver;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Cities still downloading, in start order. A repeated START for the same ID adds a second
     * entry, and done removes only the first one.
     */
    private ArrayList<String> mActiveCityIDs = new ArrayList<String>();
    /**
     * Maps each finished city ID to its REASON_ value. Only REASON_DONE entries appear in lines or
     * titles, and the map is cleared once no city is active.
     */
    private Map<String, Integer> mCompletedCityIDs = new HashMap<String, Integer>();

    /**
     * Private constructor. Use CityDownloadNotification.with(context) to get the instance
     * @param context
     */
    private CityDownloadNotification(Context context) {
        mContext = context;

        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        registerReceiver();
    }
    
    private static CityDownloadNotification newInstance(Context context) {
        if (context == null) {
            throw new IllegalStateException("Must provide context to init CityDownloadNotification!");
        }

        // The application context is kept because the static instance lives for the rest of the
        // process and outlives any activity that asked for it.
        return new CityDownloadNotification(context.getApplicationContext());
    }

    /**
     * Get the notification with appropriate context
     * @param context
     */
    public static CityDownloadNotification with(Context context) {
        // Only the first caller's context is used; later calls return the existing instance
        // whatever context they pass.
        if (singleton == null) {
            synchronized (CityDownloadNotification.class) {
                if (singleton == null) {
                    singleton = newInstance(context);
                }
            }
        }
        return singleton;
    }

    /**
     * Receiver for updates from downloader service
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrebex.downloader.START");
        intentFilter.addAction("com.solrebex.downloader.PROGRESS");
        intentFilter.addAction("com.solrebex.downloader.DONE");
        intentFilter.addAction("com.solrebex.downloader.CANCELED");
        intentFilter.addAction("com.solrebex.downloader.FAILED");
        
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts without a city ID are dropped before any action is checked.
                String cityID = intent.getStringExtra("com.solrebex.downloader.CITY_ID");

                if (cityID != null) {
                    if ("com.solrebex.downloader.START".equals(action)) {
                        start(cityID);
                    } else if ("com.solrebex.downloader.PROGRESS".equals(action)) {
                        update(cityID);
                    } else if ("com.solrebex.downloader.DONE".equals(action)) {
                        done(cityID, CityDownloadNotification.REASON_DONE);
                    } else if ("com.solrebex.downloader.CANCELED".equals(action)) {
                        done(cityID, CityDownloadNotification.REASON_CANCEL);
                    } else if ("com.solrebex.downloader.FAILED".equals(action)) {
                        done(cityID, CityDownloadNotification.REASON_FAILED);
                    }
                }
            }
        };

        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);

    }

    /**
     * Starts the notification. Will only set notification if the city exists in the content manager, starts it
     * @param cityID
     */
    protected void start(String cityID) {
        Log.i(TAG, "start city:" + cityID);
        ContentManager cm = ContentManager.getInstance();

        // Cities that the content manager doesn't know are neither tracked nor shown.
        if (cm.getCity(cityID) != null) {

            mActiveCityIDs.add(cityID);

            // The builder is created only on the first start after a reset. Later starts reuse it,
            // so the inbox and progress accumulate in one notification.
            if (mNotification == null) {
                mNotification = new android.support.v4.app.NotificationCompat.Builder(mContext);
                mNotification.setSmallIcon(R.drawable.notification_icon);

                // Add intent to launch cities
                Intent launchIntent = new Intent(mContext, CitiesActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The content intent opens CitiesActivity; if that activity is already in the
                // task, the activities above it are cleared.
                PendingIntent launchPendingIntent = PendingIntent.getActivity(mContext, 0, launchIntent, 0);
                mNotification.setContentIntent(launchPendingIntent);
            }

            if (mNotification != null) {
                String title = getDownloadCitiesTitle();
                mNotification.setContentTitle(title);
                mNotification.setTicker(title);
            }

            // Posting here shows the title straight away, before the first PROGRESS broadcast adds
            // a bar or an inbox.
            mNotifyManager.notify(TAG, NOTIFICATION_ID, mNotification.build());
        }
    }

    /**
     * @return The title of the notification
     */
    protected String getDownloadCitiesTitle() {
        int cities = mActiveCityIDs.size();
        // The active count both selects the plural form and fills its format argument; for
        // example, 3 active cities pick the plural form with 3 filled in.
        return mContext.getResources().getQuantityString(R.plurals.city_download_title, cities, cities);
    }

    /**
     * Make a spannable string of a line in the notification
     * @param cityName
     * @param download
     * @return
     */
    private SpannableString makeNotificationLine(String cityName, String download) {
        SpannableString line;
        
        if (cityName != null && cityName.length() > 0) {
            // The name and the status are joined by two spaces and only the name is bold. For the
            // name Rome the span is set from 0 to 4, so exactly those four letters are bold.
            line = new SpannableString(String.format("%s  %s", cityName, download));
            line.setSpan(CityDownloadNotification.BOLD_SPAN, 0, cityName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Without a name, the line is the status text alone, unstyled.
            line = new SpannableString(download);
        }
        
        return line;
    }

    /**
     * Builds the inbox from the active city ids and returns the style
     * @return InboxStyle
     */
    protected NotificationCompat.InboxStyle getInboxStyle() {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        ContentManager cm = ContentManager.getInstance();
        
        Iterator<String> it = mActiveCityIDs.iterator();
        while(it.hasNext()) {
            String cityID = it.next();
            CityModel city = cm.getCity(cityID);
            
            // Cities missing from the content manager get no line, but they still count toward the
            // title and the progress.
            if (city != null) {
                String download = getDownloadProgress(cityID);
                inboxStyle.addLine(makeNotificationLine(city.getName(), download));
            }
        }
        
        return inboxStyle;
    }

    /**
     * Gets the download progress of a city with city ID. Essentially a status string for what is currently downloading.
     * @param cityID
     * @return
     */
    protected String getDownloadProgress(String cityID) {
        int progress = ContentManager.getInstance().getDownloadingCityProgress(cityID);

        String downloadText;

        // Progress is read as a percentage split into four stages: 10 gives the maps text, 40
        // guides, 60 images, and 90 or more places. Each string receives the number as its format
        // argument.
        if (progress < 26) {
            downloadText = (mContext.getString(R.string.download_info_downloading_maps, progress));
        } else if (progress < 51) {
            downloadText = (mContext.getString(R.string.download_info_downloading_guides, progress));
        } else if (progress < 76) {
            downloadText = (mContext.getString(R.string.download_info_downloading_images, progress));
        } else {
            downloadText = (mContext.getString(R.string.download_info_downloading_places, progress));
        }

        return downloadText;
    }

    /**
     * Get combined download progress of all cities
     * @return int
     */
    protected int getProgress() {
        int progress = 0;

        Iterator<String> it = mActiveCityIDs.iterator();
        while(it.hasNext()) {
            String cityID = it.next();
            // Each active city's percentage is summed and then averaged with integer division; for
            // example, 30 and 80 give 110 / 2 = 55.
            progress += ContentManager.getInstance().getDownloadingCityProgress(cityID);
        }

        // With no active cities the result stays 0 instead of dividing by zero.
        if (mActiveCityIDs.size() > 0) {
            progress = progress / mActiveCityIDs.size();
        }

        return progress;
    }

    /**
     * Update the notification. will get set progress and the style of the notification.
     * @param cityID
     */
    protected void update(String cityID) {
        // PROGRESS that arrives before any successful start is ignored. The bar and the inbox are
        // recomputed from all active cities, not only the one that reported.
        if(mNotification != null) { 
            mNotification.setProgress(100, getProgress(), false);
            mNotification.setStyle(getInboxStyle());
            mNotifyManager.notify(TAG, NOTIFICATION_ID, mNotification.build());
        }
    }

    /**
     * Updates the inbox style builder with completed cities that succeeded
     * @param inboxStyle
     */
    protected void updateCompletedCitiesInbox(NotificationCompat.InboxStyle inboxStyle) {
        ContentManager cm = ContentManager.getInstance();

        Iterator it = mCompletedCityIDs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> pairs = (Map.Entry<String, Integer>)it.next();

            String cityID = pairs.getKey();
            Integer status = pairs.getValue();

            CityModel city = cm.getCity(cityID);

            // Cancelled and failed cities are skipped, so only successful downloads get a line,
            // which shows the done text.
            if (city != null && status.equals(REASON_DONE)) {
                inboxStyle.addLine(makeNotificationLine(city.getName(), mContext.getString(status)));
            }
        }
    }

    /**
     * Get the complete cities title for a notification
     * @return
     */
    protected String getCompletedCitiesTitle() {
        String completedCitiesTitle = null;
        ContentManager cm = ContentManager.getInstance();

        ArrayList<String> cities = new ArrayList<String>();

        Iterator it = mCompletedCityIDs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> pairs = (Map.Entry<String, Integer>)it.next();

            String cityID = pairs.getKey();
            Integer status = pairs.getValue();

            CityModel city = cm.getCity(cityID);

            if (city != null && status.equals(REASON_DONE)) {
                cities.add(city.getName());
            }
        }

        // Returns null when no successful city is recorded. done uses that null to choose between
        // a summary title and cancelling the notification.
        if (!cities.isEmpty()) {
            // The names of successful cities are joined with a comma and a space into the
            // offline-availability string.
            completedCitiesTitle = mContext.getString(R.string.city_available_offline, FileUtils.join(cities, ", "));
        }

        return completedCitiesTitle;
    }

    /**
     * Is called once a download is done, completed, error, or cancelled.
     *
     * Will set appropriate notification info depending on what caused the done notification
     *
     * @param cityID
     * @param reason - completed, error, or cancelled
     */
    protected void done(String cityID, int reason) {
        CityModel city = ContentManager.getInstance().getCity(cityID);

        // Nothing happens unless a notification is showing and the city is known. The city moves
        // from active to completed before anything is rebuilt, so the counts no longer include it.
        if (mNotification != null && city != null) {
            mActiveCityIDs.remove(cityID);
            mCompletedCityIDs.put(cityID, reason);

            // The inbox lists the still-active cities first, then the successful ones.
            NotificationCompat.InboxStyle inboxStyle = getInboxStyle();
            updateCompletedCitiesInbox(inboxStyle);

            mNotification.setProgress(100, getProgress(), false);
            mNotification.setStyle(inboxStyle);

            // The title is recomputed from the reduced active count.
            String title = getDownloadCitiesTitle();
            mNotification.setContentTitle(title);
            mNotification.setTicker(title);

            String completedCitiesTitle = getCompletedCitiesTitle();

            // Once no city is left, the bar is removed, and the success summary, if there is one,
            // replaces the title.
            if (mActiveCityIDs.isEmpty()) {
                mNotification.setProgress(0, 0, false);

                if (completedCitiesTitle != null) {
                    mNotification.setContentTitle(completedCitiesTitle);
                    mNotification.setTicker(completedCitiesTitle);
                }
            }

            mNotifyManager.notify(TAG, NOTIFICATION_ID, mNotification.build());
            
            // After the last city, clearing the map and dropping the builder make the next start
            // create a new notification. If nothing succeeded, the notification just posted is
            // cancelled; for example, this happens when the only download was cancelled.
            if (mActiveCityIDs.isEmpty()) {
                mCompletedCityIDs.clear();
                mNotification = null;
                if (completedCitiesTitle == null) {
                    mNotifyManager.cancel(TAG, NOTIFICATION_ID);
                }
            }
        }
    }
}
