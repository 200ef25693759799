/*
 * Central hub for a travel-guide app's content: one process-wide object serves cities, guides,
 * places, users, invites and searches by reading in order from an in-memory cache, a per-user and
 * per-city database, and network APIs. Each fetch first broadcasts a FETCHING action and ends in a
 * CHANGED or FAILED action, sent either directly or by a response handler that holds this manager
 * through a weak reference. User edits are not sent directly; they are wrapped in edit operations
 * and queued through begin/add/end transactions on the edit operation manager. A local broadcast
 * receiver reacts to download, sync, invite and network events, and one SharedPreferences file
 * stores prompt flags, counters and settings. The constructor must run before getInstance, which
 * lazily runs initialize once. Every network decision goes through isSyncEnabled, which combines
 * connection type, the cellular-sync setting and an asynchronous captive-network probe.
 */
package com.solrebex.content;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.dataproviders.FIGeocoder;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StaySessionManager;
import com.solrebex.Utils;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.DownloadHelpDialogActivity;
import com.solrebex.activities.GuideInvitationDialogActivity;
import com.solrebex.api.CategoryApi;
import com.solrebex.api.CityApi;
import com.solrebex.api.DiscoverApi;
import com.solrebex.api.FindApi;
import com.solrebex.api.GuideApi;
import com.solrebex.api.ImageApi;
import com.solrebex.api.InviteApi;
import com.solrebex.api.PartnerApi;
import com.solrebex.api.PlaceApi;
import com.solrebex.api.RatingApi;
import com.solrebex.api.SearchApi;
import com.solrebex.api.SessionApi;
import com.solrebex.api.StayApiBase;
import com.solrebex.api.UserApi;
import com.solrebex.database.ContentDatabaseManager;
import com.solrebex.database.Downloader;
import com.solrebex.editing.EditCommentOperation;
import com.solrebex.editing.EditGuideOperation;
import com.solrebex.editing.EditImageOperation;
import com.solrebex.editing.EditIssueOperation;
import com.solrebex.editing.EditOperation;
import com.solrebex.editing.EditOperationManager;
import com.solrebex.editing.EditPlaceOperation;
import com.solrebex.editing.EditRatingOperation;
import com.solrebex.editing.EditUserOperation;
import com.solrebex.editing.SuggestPlaceOperation;
import com.solrebex.http.DetectWalledGardenCallable;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.DiscoverModel;
import com.solrebex.models.FacetTermModel;
import com.solrebex.models.GuideGroupingModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.PartnerModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.SearchSuggestionModel;
import com.solrebex.models.SubBrandModel;
import com.solrebex.models.UserModel;
import com.solrebex.notifications.NotificationService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentManager {

    /**
     * Log tag passed to the Utils logging helpers in this class.
     */
    static final String TAG = "ContentManager";

    /**
     * Assigned by the constructor and returned by getInstance; getInstance dereferences it
     * directly, so a ContentManager must be constructed before any static access.
     */
    static ContentManager instance = null;
    private Context mContext = null;
    /**
     * Set to true as the first step of initialize, so getInstance triggers initialize(null) only
     * while no initialize call has started.
     */
    private boolean mIsInitialized = false;
    /**
     * Set when invites change while the app is not running; the next activity_resumed broadcast
     * clears it and fetches invites again, so the invitation dialog appears once the user is back
     * in the app.
     */
    private boolean mFetchInvitesOnResume = false;
    /**
     * City ID to the user-guide IDs still awaited by ensureAllCityUserGuidesFetched; the receiver
     * removes each ID as its GUIDE_CHANGED broadcast arrives, and an emptied set marks that city's
     * user guides as all fetched.
     */
    private Map<String, Set<String>> mFetchingUserGuidesMap = new HashMap<>();
    /**
     * Captive-network probe state: null means no probe has run or the last one was discarded, a
     * pending future means a probe is running, and a finished future holds the answer until
     * resetWalledGardenCheckIfNeeded clears it; read and written only inside the synchronized
     * probe methods.
     */
    private Future<Boolean> mWalledGardenFuture = null;
    /**
     * Runs the captive-network probe off the caller's thread; with one worker, probes run one
     * after another.
     */
    private final ExecutorService mSingleThreadExecutor;
    private EditOperationManager mEditOperationManager = null;
    /**
     * In-memory content store, also the object through which this class sends its change
     * broadcasts.
     */
    private ContentCacheManager mCache = null;
    private ContentDatabaseManager mDatabase = null;
    private SharedPreferences mSharedPreferences = null;
    /**
     * Starts as the URL set in the constructor and is replaced by the CONTENT_ID extra of each
     * INFO_CHANGED broadcast.
     */
    private String mVideo = null;
    private Typeface mTextFont = null;
    private Typeface mIconFont = null;
    private Typeface mTextRegularFont = null;

    /**
     * City ID to its active Downloader; a key's presence is what isDownloadingCity checks, and
     * entries leave the map on the DONE, FAILED and CANCELED downloader broadcasts.
     */
    Map<String, Downloader> mDownloads = new HashMap<>();
    /**
     * Broadcast action names follow a FETCHING, CHANGED, FAILED pattern per content kind;
     * listeners tell requests apart by the ID and city extras sent with each action.
     */
    public static final String CONTENT_ADDRESS_SEARCH_RESULTS_CHANGED = "com.solrebex.content.ADDRESS_SEARCH_RESULTS_CHANGED";
    public static final String CONTENT_ADDRESS_SEARCH_RESULTS_FAILED = "com.solrebex.content.ADDRESS_SEARCH_RESULTS_FAILED";
    public static final String CONTENT_ADDRESS_SEARCH_RESULTS_FETCHING = "com.solrebex.content.ADDRESS_SEARCH_RESULTS_FETCHING";
    public static final String CONTENT_ALL_CITIES_CHANGED = "com.solrebex.content.ALL_CITIES_CHANGED";
    public static final String CONTENT_ALL_CITIES_FAILED = "com.solrebex.content.ALL_CITIES_FAILED";
    public static final String CONTENT_ALL_CITIES_FETCHING = "com.solrebex.content.ALL_CITIES_FETCHING";
    public static final String CONTENT_ACCEPT_INVITE_FAILED = "com.solrebex.content.ACCEPT_INVITE_FAILED";
    public static final String CONTENT_ACCEPT_INVITE_SUCCESS = "com.solrebex.content.ACCEPT_INVITE_DONE";
    public static final String CONTENT_CATEGORIES_CHANGED = "com.solrebex.content.CATEGORIES_CHANGED";
    public static final String CONTENT_CATEGORIES_FAILED = "com.solrebex.content.CATEGORIES_FAILED";
    public static final String CONTENT_CATEGORIES_FETCHING = "com.solrebex.content.CATEGORIES_FETCHING";
    /**
     * Used as a tag value rather than an action: as the message of STORED_EDITS_REPORTED it
     * silences the toast or notification, and as the fetchAllCities tag it skips the stored cities
     * file when offline.
     */
    public static final String CONTENT_CITIES_REFRESH_TAG = "com.solrebex.content.REFRESH_TAG";
    public static final String CONTENT_INVITES_CHANGED = "com.solrebex.content.INVITES_CHANGED";
    public static final String CONTENT_INVITES_FAILED = "com.solrebex.content.INVITES_FAILED";
    public static final String CONTENT_INVITES_FETCHING = "com.solrebex.content.INVITES_FETCHING";
    public static final String CONTENT_CITY_CHANGED = "com.solrebex.content.CITY_CHANGED";
    public static final String CONTENT_CITY_DOWNLOAD_CHANGED = "com.solrebex.content.CITY_DOWNLOAD_CHANGED";
    public static final String CONTENT_CITY_EDITS_ENDED = "com.solrebex.content.CITY_EDITS_ENDED";
    public static final String CONTENT_CITY_EDITS_STARTED = "com.solrebex.content.CITY_EDITS_STARTED";
    public static final String CONTENT_CITY_FAILED = "com.solrebex.content.CITY_FAILED";
    public static final String CONTENT_CITY_FETCHING = "com.solrebex.content.CITY_FETCHING";
    /**
     * Extra key that carries a city ID alongside a change broadcast.
     */
    public static final String CONTENT_CITY_ID = "com.solrebex.content.CITY_ID";
    public static final String CONTENT_DISCOVER_CONTENT_CHANGED = "com.solrebex.content.DISCOVER_CONTENT_CHANGED";
    public static final String CONTENT_DISCOVER_CONTENT_FETCHING = "com.solrebex.content.DISCOVER_CONTENT_FETCHING";
    public static final String CONTENT_DISCOVER_CONTENT_FAILED = "com.solrebex.content.DISCOVER_CONTENT_FAILED";
    public static final String CONTENT_DISCOVER_CONTENT_PROCESSING = "com.solrebex.content.DISCOVER_CONTENT_PROCESSING";
    public static final String CONTENT_EDITS_FAILED = "com.solrebex.content.EDITS_FAILED";
    public static final String CONTENT_EDITS_SUCCESS = "com.solrebex.content.EDITS_SUCCESS";
    public static final String CONTENT_EDITS_SUCCESS_APPLYLOCAL = "com.solrebex.content.EDITS_SUCCESS_APPLYLOCAL";
    public static final String CONTENT_FIND_RESULTS_CHANGED = "com.solrebex.content.FIND_RESULTS_CHANGED";
    public static final String CONTENT_FIND_RESULTS_FAILED = "com.solrebex.content.FIND_RESULTS_FAILED";
    public static final String CONTENT_FIND_RESULTS_FETCHING = "com.solrebex.content.FIND_RESULTS_FETCHING";
    public static final String CONTENT_GLOBAL_SEARCH_RESULTS_CHANGED = "com.solrebex.content.GLOBAL_SEARCH_RESULTS_CHANGED";
    public static final String CONTENT_GLOBAL_SEARCH_RESULTS_FAILED = "com.solrebex.content.GLOBAL_SEARCH_RESULTS_FAILED";
    public static final String CONTENT_GLOBAL_SEARCH_RESULTS_FETCHING = "com.solrebex.content.GLOBAL_SEARCH_RESULTS_FETCHING";
    public static final String CONTENT_GUIDE_CHANGED = "com.solrebex.content.GUIDE_CHANGED";
    public static final String CONTENT_GUIDE_FAILED = "com.solrebex.content.GUIDE_FAILED";
    public static final String CONTENT_GUIDE_FETCHING = "com.solrebex.content.GUIDE_FETCHING";
    public static final String CONTENT_GUIDE_SEARCH_RESULTS_CHANGED = "com.solrebex.content.GUIDE_SEARCH_RESULTS_CHANGED";
    public static final String CONTENT_GUIDE_SEARCH_RESULTS_FAILED = "com.solrebex.content.GUIDE_SEARCH_RESULTS_FAILED";
    public static final String CONTENT_GUIDE_SEARCH_RESULTS_FETCHING = "com.solrebex.content.GUIDE_SEARCH_RESULTS_FETCHING";
    public static final String CONTENT_HOTLIST_GUIDES_CHANGED = "com.solrebex.content.HOTLIST_GUIDES_CHANGED";
    public static final String CONTENT_HOTLIST_GUIDES_FAILED = "com.solrebex.content.HOTLIST_GUIDES_FAILED";
    public static final String CONTENT_HOTLIST_GUIDES_FETCHING = "com.solrebex.content.HOTLIST_GUIDES_FETCHING";
    public static final String CONTENT_HOTLIST_GUIDES_PROCESSING = "com.solrebex.content.HOTLIST_GUIDES_PROCESSING";
    /**
     * Extra key that carries the main ID or message of a broadcast; INFO_CHANGED carries the video
     * URL in it and STORED_EDITS_REPORTED carries user-visible text.
     */
    public static final String CONTENT_ID = "com.solrebex.content.ID";
    public static final String CONTENT_IMAGE_INFO_CHANGED = "com.solrebex.content.PLACE_IMAGE_INFO_CHANGED";
    public static final String CONTENT_IMAGE_INFO_FAILED = "com.solrebex.content.PLACE_IMAGE_INFO_FAILED";
    public static final String CONTENT_IMAGE_INFO_FETCHING = "com.solrebex.content.PLACE_IMAGE_INFO_FETCHING";
    public static final String CONTENT_INFO_CHANGED = "com.solrebex.content.INFO_CHANGED";
    public static final String CONTENT_INFO_FAILED = "com.solrebex.content.INFO_FAILED";
    public static final String CONTENT_INFO_FETCHING = "com.solrebex.content.INFO_FETCHING";
    public static final String CONTENT_PARTNERS_CHANGED = "com.solrebex.content.PARTNERS_CHANGED";
    public static final String CONTENT_PARTNERS_FAILED = "com.solrebex.content.PARTNERS_FAILED";
    public static final String CONTENT_PARTNERS_FETCHING = "com.solrebex.content.PARTNERS_FETCHING";
    public static final String CONTENT_PLACESCOMPACT_CHANGED = "com.solrebex.content.PLACESCOMPACT_CHANGED";
    public static final String CONTENT_PLACESCOMPACT_FAILED = "com.solrebex.content.PLACESCOMPACT_FAILED";
    public static final String CONTENT_PLACESCOMPACT_FETCHING = "com.solrebex.content.PLACESCOMPACT_FETCHING";
    public static final String CONTENT_PLACE_CHANGED = "com.solrebex.content.PLACE_CHANGED";
    public static final String CONTENT_PLACE_FAILED = "com.solrebex.content.PLACE_FAILED";
    public static final String CONTENT_PLACE_FETCHING = "com.solrebex.content.PLACE_FETCHING";
    public static final String CONTENT_PLACE_RECOMMENDED_RESULTS_CHANGED = "com.solrebex.content.PLACE_RECOMMENDED_RESULTS_CHANGED";
    public static final String CONTENT_PLACE_RECOMMENDED_RESULTS_FAILED = "com.solrebex.content.PLACE_RECOMMENDED_RESULTS_FAILED";
    public static final String CONTENT_PLACE_RECOMMENDED_RESULTS_FETCHING = "com.solrebex.content.PLACE_RECOMMENDED_RESULTS_FETCHING";
    public static final String CONTENT_PLACE_SEARCH_RESULTS_CHANGED = "com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED";
    public static final String CONTENT_PLACE_SEARCH_RESULTS_FAILED = "com.solrebex.content.PLACE_SEARCH_RESULTS_FAILED";
    public static final String CONTENT_PLACE_SEARCH_RESULTS_FETCHING = "com.solrebex.content.PLACE_SEARCH_RESULTS_FETCHING";
    public static final String CONTENT_RATING_CHANGED = "com.solrebex.content.RATING_CHANGED";
    public static final String CONTENT_RATING_FAILED = "com.solrebex.content.RATING_FAILED";
    public static final String CONTENT_RATING_FETCHING = "com.solrebex.content.RATING_FETCHING";
    public static final String CONTENT_REPORTISSUE_FAILED = "com.solrebex.content.REPORTISSUE_FAILED";
    public static final String CONTENT_REPORTISSUE_SUCCESS = "com.solrebex.content.REPORTISSUE_SUCCESS";
    public static final String CONTENT_SEARCH_SUGGESTION_CHANGED = "com.solrebex.content.SEARCH_SUGGESTION_CHANGED";
    public static final String CONTENT_SEARCH_SUGGESTION_FAILED = "com.solrebex.content.SEARCH_SUGGESTION_FAILED";
    public static final String CONTENT_SEARCH_SUGGESTION_FETCHING = "com.solrebex.content.SEARCH_SUGGESTION_FETCHING";
    public static final String CONTENT_STORED_EDITS_REPORTED = "com.solrebex.content.STORED_EDITS_REPORTED";
    public static final String CONTENT_USER_CHANGED = "com.solrebex.content.USER_CHANGED";
    public static final String CONTENT_USER_FAILED = "com.solrebex.content.USER_FAILED";
    public static final String CONTENT_USER_FETCHING = "com.solrebex.content.USER_FETCHING";
    public static final String CONTENT_USER_SEARCH_RESULTS_CHANGED = "com.solrebex.content.USER_SEARCH_RESULTS_CHANGED";
    public static final String CONTENT_USER_SEARCH_RESULTS_FAILED = "com.solrebex.content.USER_SEARCH_RESULTS_FAILED";
    public static final String CONTENT_USER_SEARCH_RESULTS_FETCHING = "com.solrebex.content.USER_SEARCH_RESULTS_FETCHING";
    public static final String CONTENT_SUGGEST_PLACE_FAILED = "com.solrebex.content.SUGGEST_PLACE_FAILED";
    public static final String CONTENT_SUGGEST_PLACE_SUCCESS = "com.solrebex.content.SUGGEST_PLACE_SUCCESS";
    public static final String NETWORK_ERROR = "com.solrebex.content.NETWORK_ERROR";
    public static final String UNAUTHORIZED_ACCESS = "com.solrebex.content.UNAUTHORIZED_ACCESS";
    public static final String CONTENT_USER_VALIDATION_FAILED = "com.solrebex.content.CONTENT_USER_VALIDATION_FAILED";
    public static final String CONTENT_USER_VALIDATION_SUCCESS = "com.solrebex.content.CONTENT_USER_VALIDATION_SUCCESS";
    /**
     * Comma-separated field list sent with every compact places request so the server returns only
     * these columns.
     */
    public static final String PLACESCOMPACT_FIELDS = "ID,CategoryID,Latitude,Longitude,Flag,Name,Class,Tagline,Thumbnail,ThumbnailLarge,ThumbnailXLarge,StayRank,IsLandmark,IsHighlight,IsRecommended,Areas,FacetTerms,Image,BrandCode,CreatedAt,BrandReviewsCount";
    public static final String SEARCH_RADIUS = "1000";
    public static final String EVENT_ADD_PLACE_TO_GUIDE = "com.solrebex.event.ADD_PLACE_TO_GUIDE";
    public static final String EVENT_PER_CITY_SELECTED_GUIDE_CHANGED = "com.solrebex.event.PER_CITY_SELECTED_GUIDE_CHANGED";
    public static final String GUIDE_NOT_FOUND = "com.solrebex.content.GUIDE_NOT_FOUND";
    public static final String CITY_MAP_TAB_SELECTED = "com.solrebex.content.CITY_MAP_TAB_SELECTED";
    public static final String CITIES_FILE = "cities.json";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int; a compact places file last
     * modified longer ago than this counts as expired.
     */
    public static final long PLACESCOMPACT_MAX_AGE = 1000 * 60 * 60 * 24; // one day
    /**
     * Every factor is long because 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE
     * (2,147,483,647), so int arithmetic would overflow.
     */
    public static final long MILLISECONDS_BEFORE_UPDATE_CITY_IS_OK = 1000L * 60L * 60L * 24L * 30L; // ~ 30 days
    public static final String PLACESCOMPACT_FILE = "placescompact.txt";
    public static final String DEFAULT_BIRTH_YEAR = "1980";
    public static final int MAX_RETRIES = 5;
    /**
     * Ten seconds, expressed in milliseconds.
     */
    public static final long SLEEP_BEFORE_RETRY = 10000L;
    /**
     * Single preference file for the whole class; the receiver also opens it by this name through
     * its own context to look up the stored user ID.
     */
    private static final String PREFERENCES_NAME = "StayPreferences";
    private static final String PREFERENCES_LAUNCH_COUNT = "com.solrebex.preferences.launch_count";
    private static final String PREFERENCES_FIRST_LOGIN_LAUNCH_COUNT = "com.solrebex.preferences.first_login_launch_count";
    private static final String PREFERENCES_FIRST_OFFLINE_LAUNCH_COUNT = "com.solrebex.preferences.first_offline_launch_count";
    private static final String PREFERENCES_LAST_CAPTURED_IMAGE_PATH = "com.solrebex.preferences.last_captured_image_path";
    private static final String PREFERENCES_REF_PID = "com.solrebex.preferences.ref_pid";
    private static final String PREFERENCES_REF_CAMPAIGN = "com.solrebex.preferences.ref_campaign";
    private static final String PREFERENCES_USER_NAME = "com.solrebex.preferences.user_name";
    private static final String PREFERENCES_MAP_TAB_LOAD_COUNT = "com.solrebex.preferences.map_tab_load_count";
    private static final String PREFERENCES_USER_HOME_COUNTRY_PROMPT_SHOWN =
            "com.solrebex.preferences.user_home_country_prompt_shown";
    private static final String PREFERENCES_USER_BIRTH_YEAR_PROMPT_SHOWN =
            "com.solrebex.preferences.user_birth_year_prompt_shown";
    private static final String PREFERENCES_USER_PROFILE_IMAGE_PROMPT_SHOWN =
            "com.solrebex.preferences.user_profile_image_prompt_shown";
    private static final String PREFERENCES_SUGGESTED_BRAND_VENUE =
            "com.solrebex.preferences.suggested_brand_venue";
    private static final String PREFERENCES_SIGN_UP_WITH_SUGGESTED_VENUE =
            "com.solrebex.preferences.sign_up_with_suggested_venue";
    public static final int LAUNCH_COUNT_FOR_USER_HOME_COUNTRY_PROMPT_SHOWN = 1;
    public static final int LAUNCH_COUNT_FOR_USER_BIRTH_YEAR_PROMPT_SHOWN = 10;
    public static final int LAUNCH_COUNT_FOR_USER_PROFILE_IMAGE_PROMPT_SHOWN = 15;
    public static final String PREFERENCES_GOOGLE_PLAY_STORE_CHECK_DIALOG_SHOWN =
            "com.solrebex.preferences.google_play_store_check_dialog_shown";
    public static final String PREFERENCES_SHOW_DEBUG_TRACKING = "com.solrebex.preferences.show_debug_tracking";
    private static final String PREFERENCES_MAP_LONG_PRESS_HINT_SHOWN = "com.solrebex.preferences.map_long_press_hint_shown";
    public static final String PREFERENCES_CITY_MYGUIDE_INVITE_HINT_SHOWN = "com.solrebex.preferences.city_myguide_invite_hint_shown";
    public static final String PREFERENCES_CITY_FAVORITE_HINT_SHOWN = "com.solrebex.preferences.city_favorite_hint_shown";
    /**
     * The tab number is appended to this key, so each tab keeps its own flag; tab 2 uses this
     * string followed by "2".
     */
    public static final String PREFERENCES_CITY_DOWNLOAD_HINT_SHOWN = "com.solrebex.preferences.city_download_hint_shown";
    public static final String PREFERENCES_CITY_DOWNLOAD_WIZARD_CAN_BE_SHOWN =
            "com.solrebex.preferences.city_download_wizard_can_be_shown";
    public static final String PREFERENCES_CITY_DOWNLOAD_WIZARD_SHOWN =
            "com.solrebex.preferences.city_download_wizard_shown";
    /**
     * Per-city key prefix; the city ID is appended, and the stored value is a millisecond
     * timestamp read by millisecondsSinceCityWasOfflined.
     */
    public static final String PREFERENCES_CITY_OFFLINED_TIMESTAMP_PREFIX =
            "com.solrebex.preferences.city_offlined_timestamp_prefix";
    public static final String PREFERENCES_LOCATION_SETTINGS_DIALOG_SHOWN =
            "com.solrebex.preferences.location_settings_dialog_shown";
    private static final String PREFERENCES_PERMISSIONS_STORAGE_ASKED =
            "com.solrebex.preferences.permissions_storage_asked";
    private static final String PREFERENCES_PERMISSIONS_LOCATION_ASKED =
            "com.solrebex.preferences.permissions_location_asked";
    private static final String PREFERENCES_PERMISSIONS_LOCATION_DIALOG_SHOWN =
            "com.solrebex.preferences.permission_location_dialog_shown";
    private static final String PREFERENCES_USE_IMPERIAL_UNITS = "com.solrebex.preferences.use_imperial_units";
    private static final String PREFERENCES_RATE_APP_DIALOG_SHOWN = "com.solrebex.preferences.rate_dialog_shown";
    private static final String PREFERENCES_TRACKING = "com.solrebex.preferences.tracking";
    private static final String PREFERENCES_CRASHLOG = "com.solrebex.preferences.crashlog";
    private static final String PREFERENCES_3G_SYNC = "com.solrebex.preferences.3g_sync";

    /**
     * Builds one anonymous receiver for every action added below and registers it with
     * LocalBroadcastManager, so it sees only broadcasts sent inside this process; the constructor
     * calls it once.
     */
    void registerReceiver() {
        // Register to receive messages
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NETWORK_ERROR);
        intentFilter.addAction(UNAUTHORIZED_ACCESS);
        intentFilter.addAction("com.solrebex.downloader.DONE");
        intentFilter.addAction("com.solrebex.downloader.FAILED");
        intentFilter.addAction("com.solrebex.downloader.CANCELED");
        intentFilter.addAction(CONTENT_STORED_EDITS_REPORTED);
        intentFilter.addAction(CONTENT_EDITS_SUCCESS);
        intentFilter.addAction(CONTENT_EDITS_FAILED);
        intentFilter.addAction(CONTENT_INFO_CHANGED);
        intentFilter.addAction(CONTENT_GUIDE_CHANGED);
        intentFilter.addAction(CONTENT_REPORTISSUE_SUCCESS);
        intentFilter.addAction(CONTENT_REPORTISSUE_FAILED);
        intentFilter.addAction("com.solrebex.notifications.received_invitation");
        intentFilter.addAction(CONTENT_INVITES_CHANGED);
        intentFilter.addAction("com.solrebex.stayapplication.activity_resumed");
        intentFilter.addAction("com.solrebex.http.network_connection_detected");
        // The handler keeps one if/else-if chain, so exactly one branch runs per broadcast; the
        // activity_resumed branch also tests mFetchInvitesOnResume, so a resume without that flag
        // matches no branch.
        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Shown only when the app is running, so background request failures do not toast
                // over other apps.
                if (NETWORK_ERROR.equals(action)) {
                    Utils.showToastIfRunning(mContext, mContext.getString(R.string.network_error),
                            Toast.LENGTH_LONG);

                } else if (UNAUTHORIZED_ACCESS.equals(action)) {
                    // The session is cleared before sign-in is reopened, so the sign-in screen
                    // starts without stale credentials; NEW_TASK is needed because mContext may
                    // not be an Activity, and CLEAR_TOP drops screens above the cities list.
                    StaySessionManager.logout(mContext);

                    Intent stayIntent = new Intent(mContext, CitiesActivity.class);
                    stayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    stayIntent.setAction("com.solrebex.action.signin");
                    mContext.startActivity(stayIntent);

                    Toast.makeText(mContext, mContext.getString(R.string.unauthorized_access),
                            Toast.LENGTH_LONG).show();

                } else if ("com.solrebex.downloader.DONE".equals(action)) {
                    String cityID = intent.getStringExtra("com.solrebex.downloader.CITY_ID");
                    // A missing extra defaults to true, which gives the short "update complete"
                    // toast instead of the first-download help dialog.
                    boolean downloadWasUpdate = intent.getBooleanExtra("com.solrebex.downloader.DOWNLOAD_WAS_AN_UPDATE", true);

                    // The entry is removed before the broadcast, so listeners that call
                    // isDownloadingCity already see the download as finished; the differs flag is
                    // cleared because the local copy now matches the server.
                    mDownloads.remove(cityID);
                    mCache.removeOfflinedCityDiffers(cityID);
                    mCache.broadcastChange(CONTENT_CITY_DOWNLOAD_CHANGED, null, cityID);
                    // Refreshed so the cached user reflects the newly downloaded city.
                    fetchCurrentUser();

                    if (StayApplication.isRunning()) {
                        if (downloadWasUpdate) {
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.download_update_complete), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent dialogIntent = new Intent(mContext, DownloadHelpDialogActivity.class);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            dialogIntent.putExtra("com.solrebex.city_id", cityID);
                            dialogIntent.putExtra("com.solrebex.dialog_id", DownloadHelpDialogActivity.DOWNLOAD_SUCCESS_DIALOG);
                            mContext.startActivity(dialogIntent);
                        }
                    }

                } else if ("com.solrebex.downloader.FAILED".equals(action)) {
                    String cityID = intent.getStringExtra("com.solrebex.downloader.CITY_ID");

                    // Drops the partial city database, marks the cached city as not offline and
                    // removes the download entry before the failure dialog opens; the dialog opens
                    // whether or not the app is running.
                    removeDownloadData(cityID);

                    Intent dialogIntent = new Intent(mContext, DownloadHelpDialogActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("com.solrebex.city_id", cityID);
                    dialogIntent.putExtra("com.solrebex.dialog_id", 121);
                    mContext.startActivity(dialogIntent);

                } else if ("com.solrebex.downloader.CANCELED".equals(action)) {
                    String cityID = intent.getStringExtra("com.solrebex.downloader.CITY_ID");

                    // Cancellation cleans up the same way as a failure but shows no dialog.
                    removeDownloadData(cityID);

                } else if (CONTENT_EDITS_SUCCESS.equals(action)) {
                    if (intent.getExtras() != null) {
                        String cityID = intent.getExtras().getString(CONTENT_CITY_ID);
                        if (cityID != null) {
                            // make sure we refresh city placescompact file
                            File compactFile = mContext.getFileStreamPath(
                                    PlacesCompactResponseHandler.compactFileName(getUserID(), cityID));
                            // A lastModified of 0 makes fetchCityCompactHandler treat the file as
                            // expired, so the next compact fetch downloads the edited city again
                            // instead of reusing the one-day cache.
                            compactFile.setLastModified(0);
                        }
                    }

                } else if (CONTENT_STORED_EDITS_REPORTED.equals(action)) {
                    String message = intent.getStringExtra(CONTENT_ID);
                    // When the message equals the refresh tag the sync is silent: no toast or
                    // notification, and the tag is forwarded to fetchAllCities so listeners can
                    // recognize that refresh.
                    boolean silentMode = CONTENT_CITIES_REFRESH_TAG.equals(message);
                    if (!silentMode && (message != null) && (message.length() > 0)) {
                        // The text is a toast while the app is in the foreground and a system
                        // notification otherwise; the notification reopens the cities screen.
                        if (StayApplication.isRunning()) {
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        } else {
                            NotificationService.Type type = NotificationService.Type.APP_SYNCED;
                            NotificationCompat.Builder builder = NotificationService.defaultBuilder(mContext, type, message);
                            Intent notificationIntent = new Intent(mContext, CitiesActivity.class);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // CANCEL_CURRENT together with UPDATE_CURRENT replaces any earlier
                            // pending intent for request code 0, so the notification opens an
                            // intent built now.
                            builder.setContentIntent(PendingIntent.getActivity(
                                    mContext,
                                    0, notificationIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_UPDATE_CURRENT));
                            NotificationManager notification = (NotificationManager) mContext.getApplicationContext().
                                    getSystemService(Context.NOTIFICATION_SERVICE);
                            notification.notify(type.getValue(), builder.build());
                        }
                    }

                    // After stored edits are synced, every server-backed list that the edits may
                    // have changed is fetched again.
                    fetchCurrentUser();
                    fetchAllCities(silentMode ? message : null);
                    fetchInvites();
                    fetchHotListGuides();
                    fetchDiscoverContent();

                } else if (CONTENT_EDITS_FAILED.equals(action)) {
                    Utils.showToastIfRunning(mContext, mContext.getString(R.string.edit_stored_reports_failed),
                            Toast.LENGTH_SHORT);

                } else if (CONTENT_INFO_CHANGED.equals(action)) {
                    // The info response delivers the video URL in CONTENT_ID, and getVideo returns
                    // it from then on.
                    mVideo = intent.getStringExtra(CONTENT_ID);

                } else if (CONTENT_GUIDE_CHANGED.equals(action)) {
                    String guideID = intent.getStringExtra(CONTENT_ID);
                    String cityID = intent.getStringExtra(CONTENT_CITY_ID);
                    // Only guides awaited by ensureAllCityUserGuidesFetched count here: remove
                    // returns true just for awaited IDs, so a duplicate or unrelated broadcast
                    // cannot complete the set. With {a, b} awaited, a leaves {b}, and b empties
                    // the set and marks the city as fetched.
                    if ((guideID != null) && (guideID.trim().length() > 0) &&
                            (cityID != null) && (cityID.trim().length() > 0) &&
                            !mCache.getAllUserGuidesFetchedForCity(cityID)) {
                        Set<String> cityUserGuides = mFetchingUserGuidesMap.get(cityID);
                        if (cityUserGuides != null) {
                            if (cityUserGuides.remove(guideID) && cityUserGuides.isEmpty()) {
                                mCache.setAllUserGuidesFetchedForCity(cityID, true);
                            }
                        }
                    }

                } else if (CONTENT_REPORTISSUE_SUCCESS.equals(action)) {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.reportissue_success), Toast.LENGTH_SHORT).show();

                } else if (CONTENT_REPORTISSUE_FAILED.equals(action)) {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.reportissue_failed), Toast.LENGTH_SHORT).show();

                } else if ("com.solrebex.notifications.received_invitation".equals(action)) {
                    fetchInvites();

                } else if (CONTENT_INVITES_CHANGED.equals(action)) {
                    // The pending-invites list was filled by the fetch that sent this broadcast;
                    // an empty list does nothing.
                    boolean hasInvites = getCacheManager().getPendingInvites().size() > 0;
                    if (hasInvites) {
                        if (StayApplication.isRunning()) {
                            Intent dialogIntent = new Intent(mContext, GuideInvitationDialogActivity.class);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(dialogIntent);
                        } else {
                            // Deferred instead of opening a dialog in the background; the resume
                            // branch fetches again, which sends this broadcast a second time while
                            // the app is running.
                            mFetchInvitesOnResume = true;
                        }
                    }

                } else if (mFetchInvitesOnResume && "com.solrebex.stayapplication.activity_resumed".equals(action)) {
                    mFetchInvitesOnResume = false;
                    fetchInvites();

                } else if ("com.solrebex.http.network_connection_detected".equals(action)) {

                    // A new connection may reach a different network, so a finished probe result
                    // is discarded and the next isSyncEnabled call probes again; a probe still
                    // running is kept.
                    resetWalledGardenCheckIfNeeded();

                    // restart sync if user is logged in and pending edits can be synched
                    if (SessionApi.isLoggedIn(context)) {
                        SharedPreferences preferences = context.getSharedPreferences(
                                PREFERENCES_NAME, Context.MODE_PRIVATE);
                        // The user ID is stored under the login hash key; without it there is no
                        // per-user edit queue to resume.
                        String userID = preferences.getString(SessionApi.getLoginHash(context), null);
                        if ((userID != null) && (userID.length() > 0)) {
                            if (EditOperationManager.hasOperations(context, userID)) {
                                if (mEditOperationManager != null) {
                                    // force=true skips the Wi-Fi-versus-cellular check, so pending
                                    // edits resume on any connection that passes the
                                    // captive-network probe; the keep-alive service is started
                                    // before the edit manager reinitializes.
                                    if (isSyncEnabled(null, true)) {
                                        mContext.startService(new Intent(mContext, KeepAliveSyncService.class));
                                        mEditOperationManager.initialize(userID, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        // Register local broadcast manager
        LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * The static instance is assigned first because fetchStayInfo reaches isSyncEnabled, which
     * calls getInstance; on that first call getInstance also runs initialize(null), since
     * initialize has not run yet.
     */
    public ContentManager(Context context, String userIdentifier) {
        super();
        instance = this;
        mContext = context;
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        // The edit manager receives this object while the constructor is still running, before the
        // cache and database fields below are assigned.
        mEditOperationManager = new EditOperationManager(this);
        mDatabase = new ContentDatabaseManager(context, userIdentifier);
        mCache = new ContentCacheManager(context);
        // The preference file is opened before any getter or initialize can read from it.
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // add default data
        mVideo = "http://www.youtube.com/watch?v=E62rs7b6KVQ";

        // Load fonts into memory
        mTextFont = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/ProximaNova-Sbold.ttf");
        mIconFont = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/icomoon.ttf");
        mTextRegularFont = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/ProximaNova-Reg.ttf");

        // register for broadcasts
        registerReceiver();

        // The info request is made only when StayApplication reports the app as running.
        if (StayApplication.isRunning()) {
            fetchStayInfo();
        }
    }

    /**
     * Purges the cache and starts the first content requests for the current login state; the tag
     * is forwarded to the city request so its broadcasts can be identified.
     */
    public void initialize(String tag) {
        // Set before any fetch, because the fetches reach isSyncEnabled, which calls getInstance;
        // setting it later would make getInstance call initialize again.
        mIsInitialized = true;

        mCache.purgeAllCache();

        if (this.isLoggedIn()) {
            StaySessionManager.initializeFacebook(mContext);
            // With a stored user ID the edit manager is started for that user and the crash
            // reporter is labelled with the ID; the full refresh then comes from the receiver's
            // STORED_EDITS_REPORTED branch when that broadcast arrives.
            String userID = mSharedPreferences.getString(SessionApi.getLoginHash(mContext), "");
            if ((userID != null) && (userID.length() > 0)) {
                mEditOperationManager.initialize(userID, tag);
                Crittercism.setUsername(userID);
                if (!hasUser()) {
                    fetchCurrentUser();
                }
            } else {
                // Logged in but no user ID stored yet, so every list is fetched directly instead
                // of waiting for a sync report.
                fetchCurrentUser();
                fetchAllCities(tag);
                fetchInvites();
                fetchHotListGuides();
                fetchDiscoverContent();
            }

            // Push registration is attempted only for logged-in users.
            registerDeviceWithGCM();
        } else {
            // Logged-out users get only the public lists; user, invites and push registration need
            // a session.
            fetchAllCities(tag);
            fetchHotListGuides();
            fetchDiscoverContent();
        }
    }

    public void cleanup() {
        mCache.purgeAllCache();
    }

    /**
     * checkDevice and checkManifest throw UnsupportedOperationException on devices without the
     * push package, which is caught and logged. An empty registration ID means the device has not
     * registered, so registration is requested; otherwise the existing ID is sent to
     * NotificationService.
     */
    private void registerDeviceWithGCM() {
        try {
            GCMRegistrar.checkDevice(mContext);
            GCMRegistrar.checkManifest(mContext);
            final String regId = GCMRegistrar.getRegistrationId(mContext);
            if (regId.equals("")) {
                GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID", "YOUR_MIXPANEL_SENDER_ID");
            } else {
                NotificationService.registerDevice(mContext, regId);
            }
        } catch (UnsupportedOperationException ex) {
            Utils.w(TAG, "Push notifications disabled because GCM package missing");
        }
    }

    public void unregisterDeviceWithGCM() {
        NotificationService.unregisterDevice(mContext);
    }

    public String getVideo() {
        return mVideo;
    }

    public boolean hasReffPidReceived() {
        // Tests for the key's presence only, so a stored empty string still counts as received.
        return mSharedPreferences.contains(PREFERENCES_REF_PID);
    }

    public String getReffPidReceived() {
        return mSharedPreferences.getString(PREFERENCES_REF_PID, "");
    }

    public void setReffPidReceived(String reffpid) {
        // commit writes synchronously and returns a success flag that these setters do not check;
        // the same pattern is repeated by every setter below.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCES_REF_PID, reffpid);
        editor.commit();
    }

    public boolean hasReffCampaignReceived() {
        return mSharedPreferences.contains(PREFERENCES_REF_CAMPAIGN);
    }

    public String getReffcampaignReceived() {
        // Returns null when the key was never stored, unlike getReffPidReceived, which returns an
        // empty string.
        return mSharedPreferences.contains(PREFERENCES_REF_CAMPAIGN)
                ?mSharedPreferences.getString(PREFERENCES_REF_CAMPAIGN, ""):null;
    }

    public void setReffCampaignReceived(String campaign) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCES_REF_CAMPAIGN, campaign);
        editor.commit();
    }

    public boolean getUserHomeCountryPromptShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_USER_HOME_COUNTRY_PROMPT_SHOWN, false);
    }

    public void setUserHomeCountryPromptShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_USER_HOME_COUNTRY_PROMPT_SHOWN, shown);
        editor.commit();
    }

    public boolean getUserBirthYearPromptShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_USER_BIRTH_YEAR_PROMPT_SHOWN, false);
    }

    public void setUserBirthYearPromptShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_USER_BIRTH_YEAR_PROMPT_SHOWN, shown);
        editor.commit();
    }

    public String getLastCapturedImagePath() {
        return mSharedPreferences.getString(PREFERENCES_LAST_CAPTURED_IMAGE_PATH, null);
    }

    public void setLastCapturedImagePath(String path) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCES_LAST_CAPTURED_IMAGE_PATH, path);
        editor.commit();
    }

    public boolean hasMapLongPressHintShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_MAP_LONG_PRESS_HINT_SHOWN, false);
    }

    public void setMapLongPressHintShown() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_MAP_LONG_PRESS_HINT_SHOWN, true);
        editor.commit();
    }

    public void incrementMapTabLoadCount() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The count starts from 0 when the key is missing, so the first call stores 1.
        editor.putInt(PREFERENCES_MAP_TAB_LOAD_COUNT, getMapTabLoadCount()+1);
        editor.commit();
    }

    public int getMapTabLoadCount() {
        return mSharedPreferences.getInt(PREFERENCES_MAP_TAB_LOAD_COUNT, 0);
    }

    public int getFirstLoginLaunchCount() {
        // -1 means the value has not been recorded yet.
        return mSharedPreferences.getInt(PREFERENCES_FIRST_LOGIN_LAUNCH_COUNT, -1);
    }

    public void setFirstLoginLaunchCount(int count) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCES_FIRST_LOGIN_LAUNCH_COUNT, count);
        editor.commit();
    }

    public boolean getUserProfileImagePromptShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_USER_PROFILE_IMAGE_PROMPT_SHOWN, false);
    }

    public void setUserProfileImagePromptShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_USER_PROFILE_IMAGE_PROMPT_SHOWN, shown);
        editor.commit();
    }

    public boolean hasSuggestedBrandVenue() {
        return mSharedPreferences.contains(PREFERENCES_SUGGESTED_BRAND_VENUE);
    }

    /**
     * The stored value has the form venueid=V&cityid=C, and the argument names the key to look up;
     * with "venueid=42&cityid=7" stored, "cityid" returns "7" and any other key returns null.
     * Pairs with an empty key or value are skipped, and if a key repeats, the last match wins.
     */
    public String getSuggestedBrandVenue(String cityideORvenueid) {

        String returnValue = null;

        if(mSharedPreferences.contains(PREFERENCES_SUGGESTED_BRAND_VENUE)){

            String values = mSharedPreferences.getString(PREFERENCES_SUGGESTED_BRAND_VENUE, "");

            String[] uri = values.split("&");

            for(String value:uri){
                if(value != null) {
                    String[] uriTags = value.split("=");
                    if (uriTags != null && uriTags.length > 1 &&
                            uriTags[0] != null && uriTags[0].length() > 0 &&
                            uriTags[1] != null && uriTags[1].length() > 0) {

                        if (uriTags[0].equals(cityideORvenueid)) {
                            returnValue = uriTags[1];
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    public void setSuggestedBrandVenue(String cityID, String venueID) {
        String id = null;

        // If either ID is null, null is stored, and putString with null removes the key, so
        // hasSuggestedBrandVenue turns false.
        if ((venueID != null) && (cityID != null)) {
            id = "venueid=" + venueID + "&cityid=" + cityID;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCES_SUGGESTED_BRAND_VENUE, id);
        editor.commit();
    }

    public boolean hasSignUpWithSuggestedVenue() {
        return mSharedPreferences.getBoolean(PREFERENCES_SIGN_UP_WITH_SUGGESTED_VENUE, false);
    }

    public void setSignUpWithSuggestedVenue(boolean suggestedVenue) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_SIGN_UP_WITH_SUGGESTED_VENUE, suggestedVenue);
        editor.commit();
    }

    public boolean getInviteHintShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_CITY_MYGUIDE_INVITE_HINT_SHOWN, false);
    }

    public void setInviteHintShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_CITY_MYGUIDE_INVITE_HINT_SHOWN, shown);
        editor.commit();
    }

    public boolean getFavoriteHintShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_CITY_FAVORITE_HINT_SHOWN, false);
    }

    public void setFavoriteHintShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_CITY_FAVORITE_HINT_SHOWN, shown);
        editor.commit();
    }

    public boolean getCityDownloadHintShown(int tab) {
        return mSharedPreferences.getBoolean(PREFERENCES_CITY_DOWNLOAD_HINT_SHOWN
                .concat(Integer.toString(tab)), false);
    }

    public void setCityDownloadHintShown(boolean shown, int tab) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_CITY_DOWNLOAD_HINT_SHOWN
                .concat(Integer.toString(tab)), shown);
        editor.commit();
    }

    private boolean canCityDownloadWizardBeShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_CITY_DOWNLOAD_WIZARD_CAN_BE_SHOWN, false);
    }

    public void setCityDownloadWizardCanBeShown() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_CITY_DOWNLOAD_WIZARD_CAN_BE_SHOWN, true);
        editor.commit();
    }

    public boolean getCityDownloadWizardShown() {
        // Until setCityDownloadWizardCanBeShown has run, this reports the wizard as already shown,
        // so callers that skip a shown wizard will not show it yet.
        return canCityDownloadWizardBeShown()?
                mSharedPreferences.getBoolean(PREFERENCES_CITY_DOWNLOAD_WIZARD_SHOWN, false):true;
    }

    public void setCityDownloadWizardShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_CITY_DOWNLOAD_WIZARD_SHOWN, shown);
        editor.commit();
    }

    public void setUserName(String name) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCES_USER_NAME, name);
        editor.commit();
    }

    public String getUserName() {
        return mSharedPreferences.getString(PREFERENCES_USER_NAME, null);
    }

    public boolean getRateAppDialogShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_RATE_APP_DIALOG_SHOWN, false);
    }

    public void setRateAppDialogShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_RATE_APP_DIALOG_SHOWN, shown);
        editor.commit();
    }

    public boolean getLocationSettingsDialogShownToday() {
        // Both dates have their time of day stripped, so this is true only when the last showing
        // fell on the current calendar day; the default of 0 corresponds to the epoch date.
        Date now = Utils.getDateWithoutTime(new Date(System.currentTimeMillis()));
        Date lastShown = Utils.getDateWithoutTime(new Date(
                mSharedPreferences.getLong(PREFERENCES_LOCATION_SETTINGS_DIALOG_SHOWN, 0)));
        return now.equals(lastShown);
    }

    public void setLocationSettingsDialogShown() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREFERENCES_LOCATION_SETTINGS_DIALOG_SHOWN, System.currentTimeMillis());
        editor.commit();
    }

    public boolean getPermissionStorageAsked() {
        return mSharedPreferences.getBoolean(PREFERENCES_PERMISSIONS_STORAGE_ASKED, false);
    }

    public void setPermissionStorageAsked() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_PERMISSIONS_STORAGE_ASKED, true);
        editor.commit();
    }

    public boolean getPermissionLocationAsked() {
        return mSharedPreferences.getBoolean(PREFERENCES_PERMISSIONS_LOCATION_ASKED, false);
    }

    public void setPermissionLocationAsked() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_PERMISSIONS_LOCATION_ASKED, true);
        editor.commit();
    }

    public boolean getPermissionLocationDialogShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_PERMISSIONS_LOCATION_DIALOG_SHOWN, false);
    }

    public void setPermissionLocationDialogShown(boolean shown) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_PERMISSIONS_LOCATION_DIALOG_SHOWN, shown);
        editor.commit();
    }

    public boolean getGooglePlayStoreChekDialogShown() {
        return mSharedPreferences.getBoolean(PREFERENCES_GOOGLE_PLAY_STORE_CHECK_DIALOG_SHOWN, false);
    }

    public void setGooglePlayStoreChekDialogShown() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_GOOGLE_PLAY_STORE_CHECK_DIALOG_SHOWN, true);
        editor.commit();
    }

    public int getLaunchCount() {
        return mSharedPreferences.getInt(PREFERENCES_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCES_LAUNCH_COUNT, count);
        editor.commit();
    }

    public void incrementLaunchCount() {
        int count = getLaunchCount();
        count++;
        setLaunchCount(count);
    }

    public int getFirstOfflineLaunchCount() {
        return mSharedPreferences.getInt(PREFERENCES_FIRST_OFFLINE_LAUNCH_COUNT, -1);
    }

    public void setFirstOfflineLaunchCount(int count) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCES_FIRST_OFFLINE_LAUNCH_COUNT, count);
        editor.commit();
    }

    public boolean isTrackingEnabled() {
        // Tracking is on until the user turns it off.
        return mSharedPreferences.getBoolean(PREFERENCES_TRACKING, true);
    }

    public void setTrackingEnabled(boolean enable) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_TRACKING, enable);
        editor.commit();
    }

    public boolean isCrashLogEnabled() {
        return mSharedPreferences.getBoolean(PREFERENCES_CRASHLOG, true);
    }

    public void setCrashLogEnabled(boolean enable) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_CRASHLOG, enable);
        editor.commit();
        // The crash reporter's opt-out is the inverse of the stored flag, so turning crash logs
        // off opts out immediately as well as being persisted.
        Crittercism.setOptOutStatus(!enable);
    }

    public boolean isSyncOver3GEnabled() {
        // Defaults to true, so cellular sync is allowed until the user turns it off.
        return mSharedPreferences.getBoolean(PREFERENCES_3G_SYNC, true);
    }

    public void setSyncOver3GEnabled(boolean enable) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_3G_SYNC, enable);
        editor.commit();
    }

    public boolean isUsingImperialUnits() {
        // Without a stored choice the default comes from the device locale.
        return mSharedPreferences.getBoolean(PREFERENCES_USE_IMPERIAL_UNITS, Utils.localePrefersImperialUnits());
    }

    public void setUseImperialUnits(boolean enable) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_USE_IMPERIAL_UNITS, enable);
        editor.commit();
    }

    public void setShowDebugTracking(boolean show) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_SHOW_DEBUG_TRACKING, show);
        editor.commit();
    }

    public boolean showDebugTracking() {
        return mSharedPreferences.getBoolean(PREFERENCES_SHOW_DEBUG_TRACKING, false);
    }

    /**
     * The connection-type check applies only when not forced and the city is available offline, so
     * a city with local data can skip cellular traffic when cellular sync is off; a null city ID
     * makes isCityAvailableOffline false, so no type check happens.
     */
    public boolean isSyncEnabled(String cityID, boolean force) {
        // Both calls go through getInstance, so this can start initialize(null) if no initialize
        // call has run yet.
        boolean checkConnectionType = !force && ContentManager.getInstance().isCityAvailableOffline(cityID);
        return ContentManager.getInstance().isSyncEnabled(checkConnectionType);
    }

    /**
     * No active network gives false. Otherwise the network must be connected or connecting, not
     * captive, and either exempt from the type check, on Wi-Fi, or allowed by the cellular
     * setting; for example, cellular with the setting off and the check on gives false.
     */
    private boolean isSyncEnabled(boolean checkConnectionType) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return ((activeNetwork == null)? false :
                ((!checkConnectionType ||
                        (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ||
                        isSyncOver3GEnabled()) &&
                        activeNetwork.isConnectedOrConnecting() && !isWalledGardenForSure()));
    }

    // runs DetectWalledGardenCallable once and reports its result once it is done
    private synchronized boolean isWalledGardenForSure() {
        // The first call submits the probe and returns false, and calls made while the probe runs
        // also return false, so until the probe finishes the network is treated as usable.
        boolean returnValue = false;

        if (mWalledGardenFuture == null) {
            mWalledGardenFuture = mSingleThreadExecutor.submit(new DetectWalledGardenCallable());
        } else if (mWalledGardenFuture.isDone()) {
            try {
                returnValue = mWalledGardenFuture.get();
            } catch (Exception ex) {
                Utils.d(TAG, "Walled garden check failed: " + ex);
                // A failed probe is discarded, so the next call submits a new one instead of
                // reporting the failure again.
                mWalledGardenFuture = null;
            }
        }

        return returnValue;
    }

    /**
     * Synchronized with isWalledGardenForSure so a result is not cleared while it is being read; a
     * probe still running is left alone.
     */
    private synchronized void resetWalledGardenCheckIfNeeded() {
        if ((mWalledGardenFuture != null) && mWalledGardenFuture.isDone()) {
            Utils.d(TAG, "Walled garden check reset");
            mWalledGardenFuture = null;
        }
    }

    /**
     * Every preference entry is scanned, and an entry counts when its value is Boolean true and
     * its key, taken as a city ID, passes isCityAvailableOffline; when logged out that check
     * fails, so the set is empty.
     */
    public Set<String> getOfflinedCityIDs() {
        Set<String> offlineCityIDs = new HashSet<>();
        Map<String, ?> allPrefeferences = mSharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allPrefeferences.entrySet()) {
            if ((entry != null) &&
                    (entry.getValue() != null) &&
                    (entry.getValue().equals(true) &&
                            isCityAvailableOffline(entry.getKey()))) {
                offlineCityIDs.add(entry.getKey());
            }
        }
        return offlineCityIDs;
    }

    public boolean isLoggedIn() {
        return (StaySessionManager.isLoggedInWithStay(mContext));
    }

    public boolean hasUser() {
        return mCache.getUser() != null;
    }

    public static ContentManager getInstance() {
        // Lazily runs initialize(null) once; instance must already be set by the constructor.
        if (!instance.mIsInitialized) {
            instance.initialize(null);
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public ContentDatabaseManager getDatabaseManager() {
        return mDatabase;
    }

    public ContentCacheManager getCacheManager() {
        return mCache;
    }

    public EditOperationManager getEditOperationManager() {
        return mEditOperationManager;
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * An empty string when no user is cached; the result is also used in the compact file name and
     * as the acting user of edit operations.
     */
    public String getUserID() {
        UserModel user = mCache.getUser();
        return (user != null)? user.getID() : "";
    }

    public String getRefCode() {
        UserModel user = mCache.getUser();
        return (user != null)? user.getRefCode() : "";
    }

    public UserModel getUser() {
        return mCache.getUser();
    }

    public CityModel getCity(String cityID) {
        return mCache.getCity(cityID);
    }

    public List<CityModel> getOfflinedAndUserCities() {
        return mCache.getOfflinedAndUserCities();
    }

    public List<CityModel> getAllCities() {
        return mCache.getAllCities();
    }

    public List<CityModel> getSelectedCities(List<String> cityIDs) {
        return mCache.getSelectedCities(cityIDs);
    }

    /**
     * Searches only the user guide cache, despite the method name.
     */
    public GuideModel getAnyUserOrFriendGuide(String guideID) {
        return mCache.getAnyGuide(guideID, ContentCacheManager.GuideCache.USER);
    }

    /**
     * The featured, user and favorite caches are passed in that order; completeness is not
     * required here, unlike getAnyCompleteGuide.
     */
    public GuideModel getAnyGuide(String guideID) {
        return mCache.getAnyGuide(guideID,
                ContentCacheManager.GuideCache.FEATURED,
                ContentCacheManager.GuideCache.USER,
                ContentCacheManager.GuideCache.FAVORITE);
    }

    /**
     * Only featured and user guides can be complete; favorites are not searched.
     */
    public GuideModel getAnyCompleteGuide(String guideID) {
        return mCache.getCompleteGuide(guideID,
                ContentCacheManager.GuideCache.FEATURED,
                ContentCacheManager.GuideCache.USER);
    }

    public List<GuideModel> getPartialFeaturedGuidesForCity(String cityID) {
        return mCache.getPartialGuidesForCity(cityID, ContentCacheManager.GuideCache.FEATURED);
    }

    public List<GuideModel> getPartialUserGuidesForCity(String cityID) {
        return mCache.getPartialGuidesForCity(cityID, ContentCacheManager.GuideCache.USER);
    }

    public List<GuideModel> getPartialFavoriteGuidesForCity(String cityID) {
        return mCache.getPartialFavoriteGuidesForCity(cityID);
    }

    public boolean hasFavoriteGuides(String cityID) {
        return mCache.hasFavoriteGuides(cityID);
    }

    public int getUserGuideCountForCity(String cityID) {
        // Counts the cached partial user guides, so guides that are not cached yet are not
        // counted.
        return mCache.getPartialGuidesForCity(cityID, ContentCacheManager.GuideCache.USER).size();
    }

    public boolean isFavoriteGuide(String guideID) {
        return mCache.isFavoriteGuide(guideID);
    }

    public List<GuideModel> getPartialUserGuidesForAllCities() {
        return mCache.getPartialGuidesForAllCities(ContentCacheManager.GuideCache.USER);
    }

    public List<GuideModel> getPartialUserFavoriteGuidesForAllCities() {
        return mCache.getPartialGuidesForAllCities(ContentCacheManager.GuideCache.FAVORITE);
    }

    public List<GuideModel> getPartialHotListGuidesForAllCities() {
        return mCache.getPartialGuidesForAllCities(ContentCacheManager.GuideCache.HOT);
    }

    public List<GuideModel> getPartialDiscoverGuides(List<String> guideIDs) {
        return mCache.getPartialDiscoverGuides(guideIDs);
    }

    public List<ImageModel> getImages(List<String> imageIDs) {
        return mCache.getImages(imageIDs);
    }

    public ImageModel getImage(String imageID) {
        return mCache.getImage(imageID);
    }

    public List<CommentRatingModel> getCommentsForPlace(String placeID) {
        return mCache.getCommentsForPlace(placeID);
    }

    public List<CategoryModel> getCategories() {
        return mCache.getCategories();
    }

    public CategoryModel getCategory(String categoryID) {
        return mCache.getCategory(categoryID);
    }

    public List<UserModel> getTravelers(String guideID) {
        return mCache.getTravelers(guideID);
    }

    public List<PlaceModel> getDeletedPlacesForGuide(String guideID) {
        return mCache.getDeletedPlacesForGuide(guideID);
    }

    public List<UserModel> getUserConnections() {
        return mCache.getUserConnections();
    }

    public PartnerModel getPartner(String code) {
        return mCache.getPartner(code);
    }

    public SubBrandModel getSubBrand(String code) {
        return mCache.getSubBrand(code);
    }

    public List<DiscoverModel> getPartialDiscoverContentForAllCities() {
        return mCache.getPartialDiscoverContentForAllCities();
    }

    /**
     * Ratings for the place are fetched from the cache and then filtered by author type.
     */
    public List<CommentRatingModel> getReviewsForPlace(String placeID, String placeType, String userType) {
        return filterReviews(mCache.getRatingsForPlace(placeID, placeType), userType);
    }

    /**
     * Entries whose remarks are blank after trimming are dropped. Then "all" keeps every rating,
     * "brand" keeps those whose author has a non-empty brand name, "normal" keeps the rest, and
     * any other userType returns an empty list. Author lookup uses getFriendBlocking, so it may
     * read the database for each rating.
     */
    public List<CommentRatingModel> filterReviews(List<CommentRatingModel> reviews, String userType) {
        List<CommentRatingModel> results = new ArrayList<>();

        for (CommentRatingModel rating : reviews) {
            if (rating.getRemarks().trim().length() > 0) {
                if ("all".equals(userType)) {
                    results.add(rating);
                } else {
                    boolean isBrandUser = false;
                    String userID = rating.getCreatedBy();
                    if ((userID != null) && (userID.length() > 0)) {
                        UserModel user = getFriendBlocking(userID);
                        if ((user != null) && (user.getBrandName().length() > 0)) {
                            isBrandUser = true;
                        }
                    }
                    if (("brand".equals(userType) && isBrandUser) ||
                            ("normal".equals(userType) && !isBrandUser)) {
                        results.add(rating);
                    }
                }
            }
        }

        return results;
    }

    public boolean isUserCity(String cityID) {
        return mCache.isUserCity(cityID);
    }

    public boolean isPlaceAddedToAnyUserGuide(String typePlaceID) {
        return mCache.getUserGuidesContainTypePlaceID(typePlaceID);
    }

    /**
     * Counts the cached user guides of the city that contain the type-qualified place ID; returns
     * 0 when the city has no cached user guides.
     */
    public int getCityUserGuidesContainingPlace(String cityID, String typePlaceID) {
        int userGuideCount = 0;
        List<GuideModel> partialGuides = getInstance().getPartialUserGuidesForCity(cityID);
        for (GuideModel guide : partialGuides) {
            if (mCache.getUserGuideContainsTypePlaceID(guide.getID(), typePlaceID)) {
                userGuideCount++;
            }
        }
        return userGuideCount;
    }

    /**
     * True only when every cached user guide of the city contains the place: the first guide
     * without it forces false and stops the loop. With three guides and the second missing the
     * place, the result is false; with no guides, the result is false.
     */
    public boolean isPlaceAddedToAllCityUserGuides(String cityID, String typePlaceID) {
        boolean returnValue = false;
        List<GuideModel> partialGuides = getInstance().getPartialUserGuidesForCity(cityID);
        for (GuideModel guide : partialGuides) {
            if (mCache.getUserGuideContainsTypePlaceID(guide.getID(), typePlaceID)) {
                returnValue = true;
            } else {
                returnValue = false;
                break;
            }
        }
        return (partialGuides.size() > 0) ? returnValue : false;
    }

    /**
     * Checks the cache first; on a miss it reads the city database, only when logged in because
     * the databases are per user, and caches any hit so later calls skip the database.
     */
    public ImageModel getImageBlocking(String cityID, String imageID) {
        ImageModel image = mCache.getImage(imageID);

        if ((image == null) && isLoggedIn()) {
            image = mDatabase.getImageBlocking(cityID, imageID);
            if (image != null) {
                mCache.putImage(image);
            }
        }

        return image;
    }

    /**
     * Missing images are skipped, so the list can be shorter than the IDs, but it keeps their
     * order.
     */
    public List<ImageModel> getImagesBlocking(String cityID, List<String> imageIDs) {
        List<ImageModel> images = new ArrayList<>();

        for (String imageID : imageIDs) {
            ImageModel image = getImageBlocking(cityID, imageID);
            if (image != null) {
                images.add(image);
            }
        }

        return images;
    }

    public FacetTermModel getFacetTermBlocking(String cityID, String facetTermID) {
        FacetTermModel facetTerm = mCache.getFacetTerm(facetTermID);

        // Unlike images and places, facet terms are read from the database only if the city is
        // also available offline.
        if ((facetTerm == null) && isLoggedIn() && mDatabase.isCityAvailableOffline(cityID)) {
            facetTerm = mDatabase.getFacetTermBlocking(cityID, facetTermID);
            if (facetTerm != null) {
                mCache.putFacetTerm(facetTerm);
            }
        }

        return facetTerm;
    }

    // Get guide grouping
    public GuideGroupingModel getGuideGroupingBlocking(String cityID, String guideGroupingID) {
        // Same cache-then-database order as facet terms, with the same login and offline-city
        // conditions.
        GuideGroupingModel  guideGrouping = mCache.getguideGrouping(guideGroupingID);

        if ((guideGrouping == null) && isLoggedIn() && mDatabase.isCityAvailableOffline(cityID)) {
            guideGrouping = mDatabase.getGuideGroupingBlocking(cityID, guideGroupingID);
            if (guideGrouping != null) {
                mCache.putGuideGrouping(guideGrouping);
            }
        }

        return guideGrouping;
    }

    public List<FacetTermModel> getFacetTermsBlocking(String cityID, List<String> facetTermIDs) {
        List<FacetTermModel> facetTerms = new ArrayList<>();

        for (String facetTermID : facetTermIDs) {
            FacetTermModel facetTerm = getFacetTermBlocking(cityID, facetTermID);
            if (facetTerm != null) {
                facetTerms.add(facetTerm);
            }
        }

        return facetTerms;
    }

    public PlaceModel getPlaceBlocking(String cityID, String placeID) {
        PlaceModel place = mCache.getPlace(placeID);

        if ((place == null) && isLoggedIn()) {
            place = mDatabase.getPlaceBlocking(cityID, placeID);
            if (place != null) {
                mCache.putPlace(place);
            }
        }

        return place;
    }

    /**
     * Unlike getPlaceBlocking, the database fallback here does not require a login.
     */
    public PlaceModel getBrandPlaceBlocking(String cityID, String placeID) {
        PlaceModel place = mCache.getPlace(placeID);

        if (place == null) {
            place = mDatabase.getBrandPlaceBlocking(cityID, placeID);
            if (place != null) {
                mCache.putPlace(place);
            }
        }

        return place;
    }

    public List<PlaceModel> getPlacesBlocking(String cityID, List<String> placeIDs) {
        List<PlaceModel> places = new ArrayList<PlaceModel>();

        for (String placeID : placeIDs) {
            PlaceModel place = getPlaceBlocking(cityID, placeID);
            if (place != null) {
                places.add(place);
            }
        }

        return places;
    }

    /**
     * Friends come from the user's database, so a cache miss while logged out returns null.
     */
    public UserModel getFriendBlocking(String userID) {
        UserModel friend = mCache.getFriend(userID);

        if ((friend == null) && isLoggedIn()) {
            friend = mDatabase.getFriendBlocking(userID);
            if (friend != null) {
                mCache.putFriend(friend);
            }
        }

        return friend;
    }

    /**
     * Downloads are started only for a logged-in user and are tied to the current user ID.
     */
    public void downloadCity(String cityID) {
        if (isLoggedIn()) {
            downloadCity(getUserID(), cityID);
        }
    }

    private void downloadCity(String userID, String cityID) {
        // A city already in mDownloads is ignored, so a repeated tap cannot start a second
        // download of the same city.
        if (!mDownloads.containsKey(cityID)) {
            String accessToken = StaySessionManager.getFacebookAccessToken();
            String applicationID = StaySessionManager.getFacebookAppID();

            // The Downloader gets the user database, the city database (created if missing) and
            // the social-login token and app ID; it is added to the map before the broadcast so
            // listeners see the city as downloading.
            mDownloads.put(cityID, new Downloader(
                    mContext,
                    mDatabase.getUserDatabase(),
                    mDatabase.getOrCreateCityDatabase(cityID),
                    userID, cityID, accessToken, applicationID));
            mCache.broadcastChange(CONTENT_CITY_DOWNLOAD_CHANGED, null, cityID);
        }
    }

    public List<CityModel> downloadingCities() {
        ArrayList<CityModel> cities = new ArrayList<CityModel>();
        for (String ID : mDownloads.keySet()) {
            cities.add(getCity(ID));
        }
        // make sure they are sorted by name
        Collections.sort(cities, new CityModel.CityModelComparator(CityModel.CityModelComparator.SortOrder.NameOnly, null));
        return cities;
    }

    public boolean isDownloadingCity(String cityID) {
        return mDownloads.containsKey(cityID);
    }

    public int getDownloadingCityProgress(String cityID) {
        // Cities that are not downloading report 0.
        return mDownloads.containsKey(cityID)? mDownloads.get(cityID).currentProgressValue() : 0;
    }

    public boolean cancelDownload(String cityID) {
        Downloader downloader = mDownloads.get(cityID);
        // The change is broadcast before cancelling; the map entry and the partial data are
        // removed later, when the downloader's CANCELED broadcast reaches removeDownloadData.
        mCache.broadcastChange(CONTENT_CITY_DOWNLOAD_CHANGED, null, cityID);

        // False when no download exists for the city; otherwise the downloader's own cancel
        // result.
        return downloader != null && downloader.cancel(true);
    }

    /**
     * Drops the city's database, marks the cached city as not offline, removes the download entry,
     * then broadcasts both the download change and the full city list change so city lists redraw.
     */
    private void removeDownloadData(String cityID) {
        mDatabase.dropCity(cityID);
        CityModel city = mCache.getCity(cityID);
        if (city != null) {
            city.setAvailableOffline(false);
        }

        mDownloads.remove(cityID);
        mCache.broadcastChange(CONTENT_CITY_DOWNLOAD_CHANGED, null, cityID);
        mCache.broadcastChange(CONTENT_ALL_CITIES_CHANGED, null);
    }

    /**
     * Deletes the offline data of every city that getOfflinedCityIDs returns; without a login and
     * a cached user, only an error toast is shown.
     */
    public void dropOffline() {
        if (isLoggedIn() && (mCache.getUser() != null)) {
            CitiesContentDeleter deleter = new CitiesContentDeleter(this);
            Set<String> cityIDs = getOfflinedCityIDs();
            String[] args = new String[cityIDs.size()];
            deleter.execute(cityIDs.toArray(args));
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.unable_to_remove_offline_data), Toast.LENGTH_SHORT).show();
        }
    }

    public void removeOfflineCity(String cityID) {
        if (isLoggedIn() && (mCache.getUser() != null)) {
            CitiesContentDeleter deleter = new CitiesContentDeleter(this);
            deleter.execute(new String[]{cityID});
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.unable_to_remove_offline_data), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isCityAvailableOffline(String cityID) {
        // Requires a login as well as the database flag, so a logged-out user sees no offline
        // cities even if their data remains on disk.
        return (cityID != null) && mDatabase.isCityAvailableOffline(cityID) && isLoggedIn();
    }

    /**
     * -1 when the ID is null or empty or no positive timestamp is stored for the city.
     */
    public long millisecondsSinceCityWasOfflined(String cityID) {
        long millisecondsSinceOfflined = -1;
        if ((cityID != null) && (cityID.length() > 0)) {
            long cityOfflinedTimestamp = mSharedPreferences.getLong(
                    PREFERENCES_CITY_OFFLINED_TIMESTAMP_PREFIX + cityID, -1);
            if (cityOfflinedTimestamp > 0) {
                millisecondsSinceOfflined = System.currentTimeMillis() - cityOfflinedTimestamp;
            }
        }

        return millisecondsSinceOfflined;
    }

    public void setCityAvailableOffline(String cityID, boolean availableOffline) {
        mDatabase.setCityAvailableOffline(cityID, availableOffline);

        // The launch count is recorded only the first time a city goes offline; -1 marks it as not
        // yet recorded.
        if (availableOffline && (getFirstOfflineLaunchCount() < 0)) {
            setFirstOfflineLaunchCount(getLaunchCount());
        }
    }

    /**
     * All three must hold; a city without a stored timestamp gives -1 and never qualifies.
     * Offlined 31 days ago gives 2,678,400,000 ms, above the 2,592,000,000 ms limit, so a changed
     * city needs syncing.
     */
    public boolean doesCityAvailableOfflineNeedSyncing(String cityID) {
        return isCityAvailableOffline(cityID) &&
                mCache.doesOfflinedCityDiffer(cityID) &&
                (millisecondsSinceCityWasOfflined(cityID) > MILLISECONDS_BEFORE_UPDATE_CITY_IS_OK);
    }

    /**
     * Returns null when logged out; otherwise returns the place operation, whose object ID
     * identifies the new place before the server has assigned one.
     */
    public EditOperation addUserPlace(String cityID, String guideID,
            String name, String categoryID, String latitude,
            String longitude, String description, String address,
            String telephone, String website, String email,
            List<String> images, String defaultImage,String reason, boolean showAnimation) {

        EditPlaceOperation operation = null;

        if (isLoggedIn()) {
            String userID = getUserID();

            operation =
                EditPlaceOperation.addUserPlace(userID, cityID, guideID, name,
                    EditOperation.Access.Unknown, categoryID, latitude, longitude,
                    description, address, telephone, email, website, defaultImage);

            List<EditImageOperation> imageOpList = new ArrayList<EditImageOperation>();
            // Null or empty image paths are skipped; each other path becomes an upload tied to the
            // new place's object ID and to the guide.
            if (images != null) {
                for (String image : images) {
                    if ((image != null) && (image.length() > 0)) {
                        imageOpList.add(EditImageOperation.uploadImage(userID, cityID,
                                "Place", operation.getObjectID(), image, guideID));
                    }
                }
            }

            // The add-to-guide animation broadcast goes out before the edit is queued.
            if (showAnimation) {
                mCache.broadcastChange(EVENT_ADD_PLACE_TO_GUIDE, guideID, cityID);
            }

            // The place is added before its images inside one transaction, so the uploads are
            // queued after the place they refer to and everything is applied together.
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(operation);
            for (EditImageOperation imageOp : imageOpList) {
                mEditOperationManager.add(imageOp);
            }

            mEditOperationManager.endTransaction(
                    EditOperationManager.APPLY_ALL, getUserID(), cityID,reason);
        }

        return operation;
    }

    public void updateUserPlace(String cityID, String guideID, String placeID, String name,
            String categoryID, String latitude, String longitude, String description,
            String address, String telephone, String website, String email,
            String defaultImage,String reason) {
        if (isLoggedIn()) {
            // A category of "0" or null is passed as null.
            EditPlaceOperation op = EditPlaceOperation.updateUserPlace(getUserID(), cityID, guideID, placeID, name,
                    EditOperation.Access.Unknown, ((categoryID != null) && !categoryID.equals("0"))? categoryID : null,
                    latitude, longitude, description, address, telephone, email, website, defaultImage);

            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);

            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,reason);
        }
    }

    public void createPlaceComment(String cityID, String guideID, String placeType,
            String placeID, String author, String text) {
        if (isLoggedIn()) {
            // Combines place type and ID into the type-qualified ID used by guides and comments;
            // the visited state is Unknown and the rating is -1.0.
            String typePlaceID = EditGuideOperation.toTypePlaceID(placeType, placeID);

            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(
                    EditCommentOperation.createComment(getUserID(), cityID, guideID,
                    typePlaceID, author, text, EditCommentOperation.Visited.Unknown,
                    -1.0));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void deletePlaceComment(String cityID, String guideID, String placeID, String commentID) {
        if (isLoggedIn()) {
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(
                    EditCommentOperation.deleteComment(getUserID(), cityID, guideID, placeID, commentID));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void createGuideComment(String cityID, String guideID, String author, String text) {
        if (isLoggedIn()) {
            mEditOperationManager.beginTransaction();
            // A null type-qualified place ID makes this a comment on the guide itself rather than
            // on a place.
            mEditOperationManager.add(EditCommentOperation.createComment(getUserID(), cityID,
                    guideID, null, author, text, EditCommentOperation.Visited.Unknown,
                    -1.0));

            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void deleteGuideComment(String cityID, String guideID, String commentID) {
        if (isLoggedIn()) {
            mEditOperationManager.beginTransaction();
            // As for guide comments, the null place ID selects the guide-level comment.
            mEditOperationManager.add(
                    EditCommentOperation.deleteComment(getUserID(), cityID, guideID, null,
                            commentID));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }


    public void createUserGuide(String cityID, String guideTitle, String guideDescription,
                                boolean isPrivate) {
        if (isLoggedIn()) {
            // Access is set explicitly from the flag: private or public.
            EditOperation.Access access = (isPrivate)? EditOperation.Access.Private :
                EditOperation.Access.Public;
            EditGuideOperation op = EditGuideOperation.createGuide(getUserID(), cityID,
                guideTitle, guideDescription, access, null);

            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    /**
     * Creates a guide and adds one place to it in a single transaction; the update operation uses
     * the new guide's ID, so it must be queued after the create. Returns the guide operation, or
     * null when logged out.
     */
    public EditOperation createUserGuideWithPlace(String cityID, String guideTitle, String guideDescription,
            boolean isPrivate, String typePlaceID, String favoriteGuideID,String reason) {
        EditOperation operation = null;

        if (isLoggedIn()) {
            EditOperation.Access access = (isPrivate)? EditOperation.Access.Private :
                EditOperation.Access.Public;
            EditGuideOperation guideOp = EditGuideOperation.createGuide(getUserID(), cityID,
                    guideTitle, null, access, null);
            operation = guideOp;
            // The animation broadcast uses the new guide's ID before any of the edits is queued.
            mCache.broadcastChange(EVENT_ADD_PLACE_TO_GUIDE, guideOp.mGuideID, cityID);

            List<String> typePlaceIDs = new ArrayList<String>();
            // A null typePlaceID leaves the add list empty, so only the guide is created.
            if (typePlaceID != null) {
                typePlaceIDs.add(typePlaceID);
            }

            EditGuideOperation placeOp = EditGuideOperation.updateGuide(getUserID(), cityID, guideOp.mGuideID,
                    null, null, null, null, null, typePlaceIDs, favoriteGuideID,
                    null, null, null, null);

            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(guideOp);
            mEditOperationManager.add(placeOp);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,reason);
        }

        return operation;
    }

    /**
     * Creates a guide and a new user place inside it in one transaction: guide first, then the
     * place, then image uploads linked to the place object and the guide object. Returns the place
     * operation, or null when logged out.
     */
    public EditOperation createUserGuideWithUserPlace(String cityID, String guideTitle,
            String guideDescription, boolean isPrivate, String placeName,
            String placeCategoryID, String latitude, String longitude,
            String description, String address, String telephone,
            String website, String email, List<String> images, String defaultImage,
            String tag, boolean animate) {
        EditPlaceOperation operation = null;

        if (isLoggedIn()) {
            EditOperation.Access access = (isPrivate)? EditOperation.Access.Private :
                EditOperation.Access.Public;
            EditGuideOperation guideOp = EditGuideOperation.createGuide(getUserID(), cityID,
                    guideTitle, guideDescription, access, null);

            operation = EditPlaceOperation.addUserPlace(getUserID(), cityID, guideOp.mGuideID,
                    placeName, EditOperation.Access.Unknown, placeCategoryID, latitude, longitude,
                    description, address, telephone, email, website, defaultImage);

            List<EditImageOperation> imageOpList = new ArrayList<EditImageOperation>();
            if (images != null) {
                for (String image : images) {
                    // Paths that are blank after trimming are skipped here.
                    if ((image != null) && (image.trim().length() > 0)) {
                        imageOpList.add(EditImageOperation.uploadImage(
                            getUserID(), cityID, "Place",
                            operation.getObjectID(), image, guideOp.getObjectID()));
                    }
                }
            }

            if (animate) {
                mCache.broadcastChange(EVENT_ADD_PLACE_TO_GUIDE,
                        guideOp.mGuideID, cityID);
            }

            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(guideOp);
            mEditOperationManager.add(operation);
            for (EditImageOperation imageOp : imageOpList) {
                mEditOperationManager.add(imageOp);
            }
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,tag);
        }

        return operation;
    }

    public void updateUserGuide(String cityID, String guideID, String guideTitle, String guideDescription,
            boolean isPrivate, String validFrom, String validTo, String existingImagePath, String imagePath) {
        if (isLoggedIn()) {
            EditOperation.Access access =
                    (isPrivate)? EditOperation.Access.Private : EditOperation.Access.Public;
            // The update call has fixed positions for several lists; this call fills only the
            // metadata, dates and image paths and leaves every list null.
            EditGuideOperation op = EditGuideOperation.updateGuide(getUserID(), cityID,
                    guideID, guideTitle, guideDescription, access, validFrom, validTo,
                    null,null, null,null,existingImagePath,imagePath);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void removeUserGuide(String cityID, String guideID) {
        if (isLoggedIn()) {
            // The cached place-to-guide index for this guide is cleared at once, so
            // isPlaceAddedToAnyUserGuide stops counting its places before the delete reaches the
            // server.
            mCache.clearUserGuidesTypePlaceID(guideID);
            EditGuideOperation op = EditGuideOperation.deleteGuide(getUserID(), cityID, guideID);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void changeGuideOwner(String cityID, String guideID, String travelerID,
                                 String newOwnerID) {
        if (isLoggedIn()) {
            // The operation is built with the traveler ID as acting user, while the transaction is
            // ended under the current user ID.
            EditGuideOperation op = EditGuideOperation.changeGuideOwner(travelerID, cityID,
                guideID, newOwnerID);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void favoriteGuide(String cityID, String guideID) {
        if (isLoggedIn()) {
            EditGuideOperation op = EditGuideOperation.favoriteGuide(getUserID(), cityID, guideID);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void unfavoriteGuide(String cityID, String guideID) {
        if (isLoggedIn()) {
            EditGuideOperation op = EditGuideOperation.unfavoriteGuide(getUserID(), cityID, guideID);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void removeTravelerFromGuide(String cityID, String guideID, String travelerID, String currentTraveler) {
        if (isLoggedIn()) {
            // As with removing a guide, the guide's cached place index is cleared before the edit
            // is queued.
            mCache.clearUserGuidesTypePlaceID(guideID);
            EditGuideOperation op = EditGuideOperation.removeTraveler(travelerID, cityID,
                guideID, currentTraveler);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    /**
     * Adds one place to a user guide through the add-list position of updateGuide; favoriteGuideID
     * is passed along with it. Returns null when logged out.
     */
    public EditOperation addPlaceToUserGuide(String cityID, String guideID,
            String typePlaceID, String favoriteGuideID,String reason) {
        EditGuideOperation operation = null;

        if (isLoggedIn()) {
            mCache.broadcastChange(EVENT_ADD_PLACE_TO_GUIDE, guideID, cityID);

            List<String> typePlaceIDs = new ArrayList<String>();
            if (typePlaceID != null) {
                typePlaceIDs.add(typePlaceID);
            }

            operation = EditGuideOperation.updateGuide(getUserID(), cityID, guideID,
                    null, null, null, null, null, typePlaceIDs, favoriteGuideID,
                    null, null, null, null);

            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(operation);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,reason);
        }

        return operation;
    }

    public void removePlaceFromUserGuide(String cityID, String guideID, PlaceModel place) {
        if (isLoggedIn()) {
            String typePlaceID = EditGuideOperation.toTypePlaceID(place);

            List<String> placeIDs = new ArrayList<String>();
            placeIDs.add(typePlaceID);

            // The same update call as adding, with the single ID in the remove-list position
            // instead.
            EditGuideOperation op = EditGuideOperation.updateGuide(getUserID(), cityID, guideID,
                    null, null, null, null, null, null, null, placeIDs, null, null, null);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void restorePlaceToUserGuide(String cityID, String guideID, PlaceModel place) {
        if (isLoggedIn()) {
            String typePlaceID = EditGuideOperation.toTypePlaceID(place);

            List<String> placeIDs = new ArrayList<String>();
            placeIDs.add(typePlaceID);

            // The ID sits in the restore-list position, the position right after the remove list.
            EditGuideOperation op = EditGuideOperation.updateGuide(getUserID(), cityID, guideID,
                    null, null, null, null, null, null, null, null, placeIDs, null, null);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    public void saveUserRating(String cityID, PlaceModel place, String rating, String remarks) {
        if (isLoggedIn()) {
            // Place ID and type come from the model, so the rating is keyed the same way as place
            // comments.
            EditRatingOperation op = EditRatingOperation.saveRating(getUserID(), cityID, place.getID(), place.getType(), rating, remarks);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), cityID,null);
        }
    }

    /**
     * Unlike the place and guide edits, there is no login check, and no city ID is given.
     */
    public void reportIssue(String category, String type, String ID, String text, String email) {
        mEditOperationManager.beginTransaction();
        mEditOperationManager.add(EditIssueOperation.createIssue(getUserID(), category, type, ID, text,
                email, Utils.getVersionName(mContext)));
        mEditOperationManager.endTransaction(20,
                getUserID(),null, null);
    }

    public void fetchCategories() {
        // A non-empty cache only rebroadcasts CHANGED. Otherwise the database is read (logged in
        // only, since the databases are per user), then the network is asked, and FAILED is sent
        // when neither source is available.
        if (!mCache.getCategories().isEmpty()) {
            mCache.broadcastChange(CONTENT_CATEGORIES_CHANGED, null);
        } else {
            mCache.setCategories(!isLoggedIn()? new ArrayList<CategoryModel>() : mDatabase.getCategoriesBlocking());
            if (!mCache.getCategories().isEmpty()) {
                mCache.broadcastChange(CONTENT_CATEGORIES_CHANGED, null);

            } else if (isSyncEnabled(null, false)) {
                CategoriesResponseHandler categoryHandler =
                        new CategoriesResponseHandler(new WeakReference<ContentManager>(this));
                CategoryApi.getCategories(mContext, categoryHandler);

            } else {
                mCache.broadcastChange(CONTENT_CATEGORIES_FAILED, null);
            }
        }
    }

    public void fetchPartners() {
        if (!mCache.getPartners().isEmpty()) {
            mCache.broadcastChange(CONTENT_PARTNERS_CHANGED, null);
        } else {
            // Partners and sub-brands are read from the database without a login check; the
            // network is skipped only if both lists come back non-empty.
            mCache.setPartners(mDatabase.getPartnersBlocking());
            mCache.setSubBrands(mDatabase.getSubBrandsBlocking());

            if (!mCache.getPartners().isEmpty() && !mCache.getSubBrands().isEmpty()) {
                mCache.broadcastChange(CONTENT_PARTNERS_CHANGED, null);

            } else if (isSyncEnabled(null, false)) {
                PartnersResponseHandler partnerHandler =
                        new PartnersResponseHandler(new WeakReference<ContentManager>(this));
                PartnerApi.getPartners(mContext, partnerHandler);

            } else {
                mCache.broadcastChange(CONTENT_PARTNERS_FAILED, null);
            }
        }
    }

    /**
     * Only for a logged-in user; the ID comes from preferences, not from the cached user, so this
     * also works before any user is cached.
     */
    public void fetchCurrentUser() {
        if (isLoggedIn()) {
            mCache.broadcastChange(CONTENT_USER_FETCHING, null);

            String userID = mSharedPreferences.getString(SessionApi.getLoginHash(mContext), "");

            // force=true ignores connection type; without a usable network the user is loaded from
            // the database asynchronously instead of failing.
            if (!isSyncEnabled(null, true)) {
                mDatabase.fetchUserContentAsync(mCache, userID);
            } else {
                UserResponseHandler userHandler =
                        new UserResponseHandler(new WeakReference<ContentManager>(this), userID);
                UserApi.getCurrentUser(mContext, userHandler);
            }
        }
    }

    public void validateUserFields(String email) {
        // Sent without a sync check; the handler reports the outcome with the validation actions.
        UserValidationResponseHandler userValidationHandler =
                new UserValidationResponseHandler(new WeakReference<ContentManager>(this), email);
        UserApi.validateUserFields(mContext, email, userValidationHandler);
    }

    public String fetchUserIDFromPreferences() {
        return mSharedPreferences.getString(SessionApi.getLoginHash(mContext), "");
    }

    public void fetchUserConnections() {
        // Connections need a session, a cached user and any usable network.
        if (isLoggedIn() && hasUser() && isSyncEnabled(null, true)) {
            UserConnectionsResponseHandler userConnectionsHandler =
                    new UserConnectionsResponseHandler(new WeakReference<ContentManager>(this));
            SessionApi.getUserConnections(mContext, userConnectionsHandler);
        }
    }

    public void fetchCityPlace(String cityID, String placeID, String placeType) {
        // FETCHING carries no ID, while FAILED carries the place ID so listeners can match the
        // failure.
        mCache.broadcastChange(CONTENT_PLACE_FETCHING, null);

        if (isSyncEnabled(cityID, false)) {
            PlaceResponseHandler placeHandler =
                    new PlaceResponseHandler(new WeakReference<ContentManager>(this), placeID, cityID);
            PlaceApi.getPlace(cityID, placeID, placeType, mContext, placeHandler);

        } else if (mDatabase.isCityAvailableOffline(cityID)) {
            mDatabase.fetchCityPlaceAsync(mCache, cityID, placeID);

        } else {
            mCache.broadcastChange(CONTENT_PLACE_FAILED, placeID);
        }
    }

    /**
     * Network only; there is no database fallback, and the failure carries the type-qualified
     * place ID.
     */
    public void fetchImageInfo(String cityID, String placeID, String placeType) {
        mCache.broadcastChange(CONTENT_IMAGE_INFO_FETCHING, null);

        if (isSyncEnabled(cityID, false)) {
            ImageResponseHandler imageHandler = new ImageResponseHandler(new WeakReference<ContentManager>(this), cityID);
            ImageApi.getImageInfo(placeID, placeType, mContext, imageHandler);

        } else {
            mCache.broadcastChange(CONTENT_IMAGE_INFO_FAILED, EditOperation.toTypePlaceID(placeType, placeID));
        }
    }

    public void fetchRatingsForPlace(String cityID, String placeID, String placeType, String userType) {
        mCache.broadcastChange(CONTENT_RATING_FETCHING, null);

        // force=true, so ratings use any connection before falling back to the offline city
        // database.
        if (isSyncEnabled(cityID, true)) {
            RatingResponseHandler ratingHandler =
                    new RatingResponseHandler(new WeakReference<ContentManager>(this), cityID);
            RatingApi.getRatingsForPlace(EditOperation.toTypePlaceID(placeType, placeID), userType, mContext, ratingHandler);

        } else if (mDatabase.isCityAvailableOffline(cityID)) {
            mDatabase.fetchRatingsForPlaceAsync(mCache, cityID, EditOperation.toTypePlaceID(placeType, placeID));

        } else {
            mCache.broadcastChange(CONTENT_RATING_FAILED, EditOperation.toTypePlaceID(placeType, placeID));
        }
    }

    /**
     * Public entry that uses the standard compact handler and respects the connection-type check
     * for offline cities.
     */
    public void fetchCityCompact(String cityID, boolean bypassDateCheck) {
        fetchCityCompactHandler(cityID, bypassDateCheck,
            new PlacesCompactResponseHandler(new WeakReference<ContentManager>(this), cityID), false);
    }

    /**
     * The file is named per user and city. Missing files report lastModified 0 and count as
     * expired, as do files older than a day; 25 hours old is expired. A fresh file without bypass
     * is only parsed locally. Otherwise an existing file is parsed first, so stale data appears at
     * once, and a new copy is requested.
     */
    private void fetchCityCompactHandler(String cityID, boolean bypassDateCheck,
        PlacesCompactResponseHandler compactHandler, boolean force) {

        mCache.broadcastChange(CONTENT_PLACESCOMPACT_FETCHING, cityID);

        if (isSyncEnabled(cityID, force)) {
            File compactFile = mContext.getFileStreamPath(
                PlacesCompactResponseHandler.compactFileName(getUserID(), cityID));
            boolean compactFileExists = compactFile.exists();
            long lastModified = compactFile.lastModified();
            boolean expired = (lastModified == 0) || ((lastModified + PLACESCOMPACT_MAX_AGE) < System.currentTimeMillis());

            if (compactFileExists && !expired && !bypassDateCheck) {
                compactHandler.parseCompact();

            } else {
                if (compactFileExists) {
                    compactHandler.parseCompact();
                }
                PlaceApi.getPlacesCompact(cityID, PLACESCOMPACT_FIELDS, mContext, compactHandler);
            }

        } else {
            // No usable network reports failure for the city.
            mCache.broadcastChange(CONTENT_PLACESCOMPACT_FAILED, cityID);
        }
    }

    public void fetchAllCities(String tag) {
        mCache.broadcastChange(CONTENT_ALL_CITIES_FETCHING, tag);

        // When offline and not a refresh, the stored cities file is parsed instead of the network
        // being asked; success returns early and an unreadable file falls through.
        if (!isSyncEnabled(null, true) && !CONTENT_CITIES_REFRESH_TAG.equals(tag)) {
            try {
                String content = Utils.readStringFromFile(mContext, CITIES_FILE);
                new CitiesResponseHandler(new WeakReference<ContentManager>(this),
                        tag).parseCities(content);
                return;
            } catch (IOException ex) {
                // no stored cities file could be read, fall through
            }
        }

        if (isSyncEnabled(null, true)) {
            CityApi.getAllCities(mContext, new CitiesResponseHandler(new WeakReference<ContentManager>(this), tag));

        } else {
            // With no network and no usable file, CHANGED is still sent, so listeners redraw from
            // whatever the cache holds.
            mCache.broadcastChange(CONTENT_ALL_CITIES_CHANGED, tag);
        }
    }

    public void fetchCityDetails(String cityID) {
        mCache.broadcastChange(CONTENT_CITY_FETCHING, cityID);

        boolean isCityOffline = mDatabase.isCityAvailableOffline(cityID);
        // Logged-in users with an offline city see database guides first: the featured partial
        // cache is purged, guides are loaded asynchronously, and the network is asked only when
        // fetchCityDetailWithForce reports missing grouping data.
        if (isLoggedIn() && isCityOffline) {
            // load featured guides from the offline city database first
            mCache.purgePartialGuidesCache(ContentCacheManager.GuideCache.FEATURED);
            mDatabase.fetchCityGuidesAsync(mCache, cityID);
            if(isSyncEnabled(cityID, false)) {
                if (fetchCityDetailWithForce(cityID)) {
                    CityApi.getCity(cityID, mContext, new CityResponseHandler(new WeakReference<ContentManager>(this), cityID));
                }
            }
        } else if (isSyncEnabled(cityID, false)) {
            CityApi.getCity(cityID, mContext, new CityResponseHandler(new WeakReference<ContentManager>(this), cityID));
        } else {
            // Neither a logged-in offline copy nor a network is available.
            mCache.broadcastChange(CONTENT_CITY_FAILED, cityID);
        }
    }

    /**
     * True only for an offline city whose cached model either lists no guide groupings or lists a
     * first grouping missing from both cache and database; a null ID or an unknown or non-offline
     * city gives false.
     */
    private boolean fetchCityDetailWithForce(String cityID) {
        boolean returnValue = false;

        if (cityID != null) {
            CityModel city = ContentManager.getInstance().getCity(cityID);
            if (city != null && city.getAvailableOffline()) {
                List<String> mGuideGroupingIds = city.getGuideGroupingIDs();
                if (mGuideGroupingIds != null && !mGuideGroupingIds.isEmpty()) {
                    // only the first guide grouping is checked
                    for (String mGuideGroupingId : mGuideGroupingIds) {
                        GuideGroupingModel mGuideGrouping =
                                ContentManager.getInstance().getGuideGroupingBlocking(cityID, mGuideGroupingId);
                        if (mGuideGrouping == null) {
                            returnValue = true;
                        }
                        break;
                    }
                } else {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    /**
     * Network only; FAILED when sync is not allowed.
     */
    public void fetchHotListGuides() {
        mCache.broadcastChange(CONTENT_HOTLIST_GUIDES_FETCHING, null);

        if (isSyncEnabled(null, false)) {
            GuideApi.getHotListGuides(mContext, new HotListGuidesResponseHandler(
                new WeakReference<ContentManager>(this)));
        } else {
            mCache.broadcastChange(CONTENT_HOTLIST_GUIDES_FAILED, null);
        }
    }

    /**
     * Network only, like the hot list.
     */
    public void fetchDiscoverContent() {
        mCache.broadcastChange(CONTENT_DISCOVER_CONTENT_FETCHING, null);

        if (isSyncEnabled(null, false)) {
            DiscoverApi.getDiscoverContent(mContext, new DiscoverContentResponseHandler(
                new WeakReference<ContentManager>(this)));
        } else {
            mCache.broadcastChange(CONTENT_DISCOVER_CONTENT_FAILED, null);
        }
    }


    /**
     * Network first, then the offline city database, otherwise FAILED; force skips the
     * connection-type check, and updateCache is passed to the handler.
     */
    private void fetchUserGuideDetails(String cityID, String guideID, boolean force,
                ContentCacheManager.GuideCache guideType, boolean updateCache) {
        mCache.broadcastChange(CONTENT_GUIDE_FETCHING, guideID, cityID);

        if (isSyncEnabled(cityID, force)) {
            GuideResponseHandler guideHandler = new GuideResponseHandler(
                    new WeakReference<ContentManager>(this), cityID, guideID, guideType, updateCache);
            GuideApi.getGuide(guideID, mContext, guideHandler);

        } else if (mDatabase.isCityAvailableOffline(cityID)) {
            mDatabase.fetchGuideDetailsAsync(mCache, cityID, guideID, guideType);

        } else {
            mCache.broadcastChange(CONTENT_GUIDE_FAILED, guideID, cityID);
        }
    }

    /**
     * The order is reversed compared with user guides: the offline database is used first when not
     * forced and the guide exists there. force only skips that database step; the network check
     * still passes false.
     */
    private void fetchFeaturedGuideDetails(String cityID, String guideID, boolean force) {
        mCache.broadcastChange(CONTENT_GUIDE_FETCHING, guideID, cityID);

        if (!force && mDatabase.isCityAvailableOffline(cityID)
                && mDatabase.getCityGuideBlocking(cityID, guideID) != null) {
            mDatabase.fetchGuideDetailsAsync(mCache, cityID, guideID, ContentCacheManager.GuideCache.FEATURED);

        } else if (isSyncEnabled(cityID, false)) {
            GuideResponseHandler guideHandler = new GuideResponseHandler(new WeakReference<ContentManager>(
                    this), cityID, guideID, ContentCacheManager.GuideCache.FEATURED, true);
            GuideApi.getGuide(guideID, mContext, guideHandler);
        } else {
            mCache.broadcastChange(CONTENT_GUIDE_FAILED, guideID, cityID);
        }
    }

    /**
     * User guides are fetched with updateCache false.
     */
    public void fetchGuideDetails(String cityID, String guideID, boolean featured, boolean force) {
        if (featured) {
            fetchFeaturedGuideDetails(cityID, guideID, force);
        } else {
            fetchUserGuideDetails(cityID, guideID, force, ContentCacheManager.GuideCache.USER, false);
        }
    }

    /**
     * Records the awaited guide IDs before any request starts, so GUIDE_CHANGED broadcasts from
     * these requests can be matched by the receiver; a city without cached user guides is marked
     * as fetched at once.
     */
    public void ensureAllCityUserGuidesFetched(String cityID) {
        if (isLoggedIn() && (cityID != null) && (cityID.trim().length() != 0) &&
                !mCache.getAllUserGuidesFetchedForCity(cityID)) {
            Set<String> cityUserGuides = new HashSet<>();
            List<GuideModel> partialGuides = getInstance().getPartialUserGuidesForCity(cityID);
            for (GuideModel guide : partialGuides) {
                cityUserGuides.add(guide.getID());
            }

            if (cityUserGuides.isEmpty()) {
                mCache.setAllUserGuidesFetchedForCity(cityID, true);
            } else {
                mFetchingUserGuidesMap.put(cityID, cityUserGuides);
                for (String guideID : cityUserGuides) {
                    getInstance().fetchUserGuideDetails(cityID, guideID, false,
                            ContentCacheManager.GuideCache.USER, false);
                }
            }
        }
    }

    /**
     * A null city ID makes the guide search global.
     */
    public void searchGlobalGuidesByKeyword(Activity activity, String keyword, boolean force) {
        searchCityGuides(activity, null, keyword, force);
    }

    public void searchCityGuides(Activity activity, String cityID, String keyword,
                                 boolean force) {
        mCache.broadcastChange(CONTENT_GUIDE_SEARCH_RESULTS_FETCHING, null);
        // Old results are cleared before the request, so listeners do not show a previous query's
        // guides.
        mCache.clearGuideSearchResults();

        if (isSyncEnabled(cityID, force)) {
            // Pending requests tied to this activity are cancelled first, so an older, slower
            // search cannot overwrite the new results.
            StayApiBase.cancelRequests(activity);
            SearchApi.getGuides(keyword, cityID, activity,
                    new GuideSearchResponseHandler(new WeakReference<>(this)));

        } else if (mDatabase.isCityAvailableOffline(cityID)) {
            // Offline search runs against the city database with the last flag false; find passes
            // true for the same call.
            mDatabase.searchGuideAsync(mCache, cityID, keyword, false);

        } else {
            mCache.broadcastChange(CONTENT_GUIDE_SEARCH_RESULTS_FAILED, null);
        }
    }

    public void globalSearch(String keyword, boolean force) {
        mCache.broadcastChange(CONTENT_GLOBAL_SEARCH_RESULTS_FETCHING, null);
        mCache.clearGlobalSearch();

        if (isSyncEnabled(null, force)) {
            // Cancels requests tied to the application context, since this search has no activity.
            StayApiBase.cancelRequests(mContext);
            SearchApi.globalSearch(keyword, mContext, new GlobalSearchResponseHandler(
                new WeakReference<ContentManager>(this)));
        } else {
            mCache.broadcastChange(CONTENT_GLOBAL_SEARCH_RESULTS_FAILED, null);
        }
    }

    public void clearGlobalSearch() {
        mCache.clearGlobalSearch();
    }

    /**
     * The parameter named offline is passed as the force flag of isSyncEnabled; what is echoed in
     * the FETCHING and FAILED broadcasts.
     */
    public void find(Activity activity, String cityID, String keyword,
                     FindApi.Type[] whatToFind, boolean offline, String what) {
        mCache.broadcastChange(CONTENT_FIND_RESULTS_FETCHING, what);
        mCache.purgeAllFindResults();

        if (isSyncEnabled(cityID, offline)) {
            StayApiBase.cancelRequests(activity);
            FindApi.find(keyword, cityID, whatToFind, activity,
                    new FindResponseHandler(new WeakReference<>(this), cityID));

        } else if (mDatabase.isCityAvailableOffline(cityID)) {
            // A geocoder is added to the offline search when the map provider supplies one; an
            // unsupported provider leaves it null.
            FIGeocoder geocoder = null;
            try {
                FIDataProvider dataProvider = ((StayApplication) activity.getApplication())
                        .getMapProviderBlocking(cityID);
                if (dataProvider != null) {
                    geocoder = dataProvider.getGeocoder();
                }
            } catch (UnsupportedOperationException ex) {
                // do nothing
            }
            // Offline find searches places under category "0" and guides in the city database,
            // both with the last flag true.
            mDatabase.searchPlaceAsync(mCache, geocoder, cityID, "0", keyword, what, true);
            mDatabase.searchGuideAsync(mCache, cityID, keyword, true);
        } else {
            mCache.broadcastChange(CONTENT_FIND_RESULTS_FAILED, what);
        }
    }

    public void searchCityPlacesCompact(Activity activity, String cityID, String keyword, String categoryID,
                                        boolean lookOffline, String what, String latitude, String longitude,
                                        String radius) {
        // Listeners are keyed by what when given, otherwise by the category ID.
        mCache.broadcastChange(CONTENT_PLACE_SEARCH_RESULTS_FETCHING, (what == null)? categoryID : what);
        mCache.clearPlaceSearchResults();

        if (isSyncEnabled(cityID, lookOffline)) {
            StayApiBase.cancelRequests(activity);
            // Online search goes through the compact places file, filtered by a search handler,
            // instead of a server-side search.
            searchCityCompact(cityID, keyword, categoryID, latitude, longitude, lookOffline, what, radius);

        } else if (mDatabase.isCityAvailableOffline(cityID)) {
            FIGeocoder geocoder = null;
            // categoryID must be non-null on the offline path; a geocoder is looked up only for
            // category "0".
            if (categoryID.equals("0")) {
                try {
                    FIDataProvider dataProvider = ((StayApplication) activity.getApplication())
                            .getMapProviderBlocking(cityID);
                    if (dataProvider != null) {
                        geocoder = dataProvider.getGeocoder();
                    }
                } catch (UnsupportedOperationException ex) {
                    // do nothing
                }
            }
            if (categoryID.equals(CategoryModel.LocalCategoryNearByString)) {
                if ((latitude != null) && (longitude != null)) {
                    // The nearby category needs both coordinates, which must be numeric strings;
                    // without them the search fails.
                    mDatabase.searchPlaceAsync(mCache, cityID, categoryID,
                            Double.parseDouble(latitude),
                            Double.parseDouble(longitude));
                } else {
                    mCache.broadcastChange(CONTENT_PLACE_SEARCH_RESULTS_FAILED,
                            (what != null)? what : categoryID);
                }
            } else {
                mDatabase.searchPlaceAsync(mCache, geocoder, cityID, categoryID, keyword, what, false);
            }
        } else {
            mCache.broadcastChange(CONTENT_PLACE_SEARCH_RESULTS_FAILED,
                    (what != null)? what : categoryID);
        }
    }

    public void searchCityAddress(Activity activity, String cityID, String keyword, boolean waitForOnline) {
        mCache.broadcastChange(CONTENT_ADDRESS_SEARCH_RESULTS_FETCHING, null);
        mCache.clearAddressSearchResults();

        if (isSyncEnabled(cityID, waitForOnline)) {
            StayApiBase.cancelRequests(activity);
            SearchApi.getCityAddresses(keyword, cityID, activity,
                new AddressSearchResponseHandler(new WeakReference<ContentManager>(this),
                cityID), 16);
        } else {
            mCache.broadcastChange(CONTENT_ADDRESS_SEARCH_RESULTS_FAILED, null);
        }
    }

    public void searchCityNearbyPosition(Context context,
            String cityID, double latitude, double longitude, int radius, String categoryID) {
        mCache.broadcastChange(CONTENT_PLACE_SEARCH_RESULTS_FETCHING, categoryID);
        mCache.clearPlaceSearchResults();

        if (isSyncEnabled(cityID, false)) {
            StayApiBase.cancelRequests(context);
            SearchApi.getCityPlaces(null, cityID, latitude, longitude, radius, categoryID,
                    SearchApi.Sources.STAY_AND_GOOGLE, context,
                    new PlaceSearchResponseHandler(new WeakReference<ContentManager>(this), cityID), 30);
        } else if (mDatabase.isCityAvailableOffline(cityID)) {
            // The offline nearby search uses the double coordinates directly.
            mDatabase.searchPlaceAsync(mCache, cityID, categoryID, latitude, longitude);

        } else {
            mCache.broadcastChange(CONTENT_PLACE_SEARCH_RESULTS_FAILED, null);
        }
    }

    /**
     * Searches through the compact file with the date check on, so a compact file under a day old
     * is filtered locally without a request; lookOffline becomes the force flag.
     */
    protected void searchCityCompact(String cityID, String keyword,String categoryID,
                                     String latitude, String longitude,
                                     boolean lookOffline, String what,String radius) {

        fetchCityCompactHandler(cityID, false,new PlacesCompactSearchHandler(
                new WeakReference<>(this), cityID, keyword,
                categoryID, latitude, longitude, what, radius), lookOffline);
    }

    /**
     * Network only; earlier user results are cleared first.
     */
    public void searchStayUsers(Context context, String keyword) {
        mCache.broadcastChange(CONTENT_USER_SEARCH_RESULTS_FETCHING, null);
        mCache.clearUserSearchResults();

        if (isSyncEnabled(null, false)) {
            StayApiBase.cancelRequests(context);
            SearchApi.getStayUsers(keyword, context, new UserSearchResponseHandler(
                new WeakReference<ContentManager>(this)));

        } else {
            mCache.broadcastChange(CONTENT_USER_SEARCH_RESULTS_FAILED, null);
        }
    }


    /**
     * Network only; the city ID scopes the suggestions.
     */
    public void fetchSearchSuggestions(String cityID, Context context, String keyword) {
        mCache.broadcastChange(CONTENT_SEARCH_SUGGESTION_FETCHING, null);
        mCache.clearSearchSuggestionResults();

        if (isSyncEnabled(null, false)) {
            StayApiBase.cancelRequests(context);
            SearchApi.getSearchSuggestion(
                    cityID,
                    keyword,
                    context, new SearchSuggestionResponseHandler(
                    new WeakReference<ContentManager>(this)));

        } else {
            mCache.broadcastChange(CONTENT_SEARCH_SUGGESTION_FAILED, null);
        }
    }

    public List<SearchSuggestionModel> getSearchSuggestions() {
        return mCache.getSearchSuggestions();
    }

    public List<PlaceModel> getRecommendedPlaces() {
        return mCache.getRecommendedPlaces();
    }

    public void fetchRecommendedPlaces(Activity activity, String cityID, boolean offline) {
        mCache.broadcastChange(CONTENT_PLACE_RECOMMENDED_RESULTS_FETCHING, null);
        mCache.clearRecommendedPlaces();

        // offline is passed as the force flag; there is no database fallback.
        if (isSyncEnabled(cityID, offline)) {
            StayApiBase.cancelRequests(activity);
            PlaceApi.getRecommendedPlaces(cityID, activity,
                    new PlaceRecommendedResponseHandler(new WeakReference<>(this), cityID));
        } else {
            mCache.broadcastChange(CONTENT_PLACE_RECOMMENDED_RESULTS_FAILED, null);
        }
    }

    /**
     * On success the INFO_CHANGED broadcast updates mVideo through the receiver.
     */
    public void fetchStayInfo() {
        mCache.broadcastChange(CONTENT_INFO_FETCHING, null);

        if (isSyncEnabled(null, true)) {
            InfoResponseHandler infoHandler =
                    new InfoResponseHandler(new WeakReference<ContentManager>(this));
            StayApiBase.get(mContext, StayApiBase.STAY_API_INFO_URL, null, infoHandler);
        } else {
            mCache.broadcastChange(CONTENT_INFO_FAILED, null);
        }
    }

    public void fetchInvites() {
        // The pending invites are cleared before the request, so a failed fetch leaves no stale
        // invites for the dialog.
        mCache.clearPendingInvites();
        mCache.broadcastChange(CONTENT_INVITES_FETCHING, null);

        if (isSyncEnabled(null, true)) {
            InviteResponseHandler inviteHandler =
                    new InviteResponseHandler(new WeakReference<ContentManager>(this), false);
            StayApiBase.get(mContext, StayApiBase.STAY_API_INVITE_URL, null, inviteHandler);
        } else {
            mCache.broadcastChange(CONTENT_INVITES_FAILED, null);
        }
    }

    /**
     * Extends the invite handler with user feedback. A failure body whose Error.Type is
     * "EmailException" is shown as already sent and recorded in the cache; a null or unparseable
     * body keeps the generic message.
     */
    public void createStayInvite(final String guideID, final String userID) {
        InviteApi.createInvite(guideID, userID, mContext, new InviteResponseHandler(
            new WeakReference<ContentManager>(this), true) {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Toast.makeText(mContext, "Invite sent", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                String errorMsg = "Invite failed";
                try {
                    JSONObject errorObject = new JSONObject((content != null) ? content : "").getJSONObject("Error");
                    String errorType = errorObject.getString("Type");
                    if ("EmailException".equals(errorType)) {
                        errorMsg = "Invite already sent";
                        mCache.addSentInvite(guideID, userID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                Utils.e(TAG, Utils.formatServerError(content));
            }
        }
        );
    }

    /**
     * Invitation notifications are cancelled before the request; success broadcasts with the
     * invite ID and refetches the user so the joined guide appears.
     */
    public void acceptInviteByID(final String inviteID, final String userName) {
        NotificationService.cancelInvitationNotifications(mContext);

        InviteApi.acceptInvite(inviteID, mContext, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                mCache.broadcastChange(CONTENT_ACCEPT_INVITE_SUCCESS, inviteID);
                fetchCurrentUser();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Utils.e(TAG, "Failed to accept invite");
                Utils.e(TAG, Utils.formatServerError(content));
                mCache.broadcastChange(CONTENT_ACCEPT_INVITE_FAILED, inviteID);
            }
        });
    }

    /**
     * Same flow as accepting by ID, but the invite code and user name are sent, and the broadcasts
     * carry the code.
     */
    public void acceptInviteByCode(final String inviteCode, final String userName) {
        NotificationService.cancelInvitationNotifications(mContext);

        InviteApi.acceptInvite(inviteCode, userName, mContext, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                mCache.broadcastChange(CONTENT_ACCEPT_INVITE_SUCCESS, inviteCode);
                fetchCurrentUser();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Utils.e(TAG, "Failed to accept invite");
                Utils.e(TAG, Utils.formatServerError(content));
                mCache.broadcastChange(CONTENT_ACCEPT_INVITE_FAILED, inviteCode);
            }
        });
    }

    /**
     * Success refetches invites so the declined one disappears; failure is only logged, with no
     * broadcast.
     */
    public void declineInviteByID(final String inviteID) {
        NotificationService.cancelInvitationNotifications(mContext);

        InviteApi.declineInvite(inviteID, mContext, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                fetchInvites();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Utils.e(TAG, "Failed to decline invite");
                Utils.e(TAG, Utils.formatServerError(content));
            }
        });
    }

    public void updateUser(String firstName, String lastName, String email,
                           String birthYear, String city,
                           String countryCode,int enableNotification) {
        // User edits need a session and a cached user; this endTransaction overload takes no city
        // and no reason.
        if (isLoggedIn() && hasUser()) {
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(EditUserOperation.update(
                    getUserID(), firstName, lastName, email, birthYear, city, countryCode,enableNotification));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), null);
        }
    }

    public void updateUserCountry(String countryCode) {
        if (isLoggedIn() && hasUser()) {
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(EditUserOperation.updateCountry(getUserID(), countryCode));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), null);
        }
    }

    public void updateUserBirthYear(String birthYear) {
        if (isLoggedIn() && hasUser()) {
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(EditUserOperation.updateBirthYear(getUserID(), birthYear));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                    getUserID(), null);
        }
    }

    public void updateUserRefCode(String refCode) {
        if (isLoggedIn() && hasUser())
        {
            // Null, blank and "None" codes are ignored, as is a code equal to the cached one; with
            // "ABC" cached, updating to "ABC" queues nothing.
            if (refCode != null && refCode.trim().length() > 0 && !"None".equals(refCode.trim())) {
                if ((getRefCode() == null) || !refCode.equals(getRefCode())) {
                    mEditOperationManager.beginTransaction();
                    mEditOperationManager.add(EditUserOperation.updateRefCode(getUserID(), refCode));
                    mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL,
                            getUserID(), null);
                }
            }
        }
    }

    public void updateUserImage(String imagePath) {
        // Empty or null paths are ignored.
        if (isLoggedIn() && hasUser() && (imagePath != null) && (imagePath.length() > 0)) {
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(EditUserOperation.updateImage(getUserID(), imagePath));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL, getUserID(), null);
        }
    }

    public void updateUserAgreement() {
        if (isLoggedIn() && hasUser()) {
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(EditUserOperation.updateAgreement(getUserID()));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL, getUserID(), null);
        }
    }

    public void updateCoverImage(String imagePath) {
        if (isLoggedIn() && hasUser() && (imagePath != null) && (imagePath.length() > 0)) {
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(EditUserOperation.updateCoverImage(getUserID(), imagePath));
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL, getUserID(), null);
        }
    }

    public void removePlaceImage(String imageID, String cityID, String placeId,
                                 String placeTypeID, String guideID, String reason) {
        if (isLoggedIn()) {
            EditImageOperation op = EditImageOperation.removePlaceImage(getUserID(), cityID, placeId,
                    placeTypeID, imageID, guideID);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL, getUserID(), cityID,reason);
        }
    }

    /**
     * The operation and transaction use the given userID, not getUserID.
     */
    public void placeImageUpload(String cityID, String placeType, String placeID,
                                 String image, String guideID, String userID, String reason) {
        if (isLoggedIn()) {
            EditImageOperation op = EditImageOperation.uploadImage(userID, cityID, placeType,
                    placeID, image, guideID);
            mEditOperationManager.beginTransaction();
            mEditOperationManager.add(op);
            mEditOperationManager.endTransaction(EditOperationManager.APPLY_ALL, userID, cityID,reason);
        }
    }

    public String getSelectedGuideIDForCity(String cityID) {
        return mCache.getSelectedGuideIDForCity(cityID);
    }

    /**
     * Stores the choice and broadcasts it with the guide and city IDs so views of that city can
     * follow it.
     */
    public void setSelectedGuideIDForCity(String cityID, String guideID) {
        mCache.setSelectedGuideIDForCity(cityID, guideID);
        mCache.broadcastChange(EVENT_PER_CITY_SELECTED_GUIDE_CHANGED, guideID, cityID);
    }

    public Typeface getTextFont() {
        return mTextFont;
    }

    public Typeface getIconFont() {
        return mIconFont;
    }

    public Typeface getRegularTextFont() {
        return mTextRegularFont;
    }

    /**
     * Like reportIssue, this runs without a login check and with no city ID for the transaction.
     */
    public void suggestPlace(String cityID, String name, String categoryID,
                             String description, String tel, String email, String hours,
                             String latitude, String longitude, String address, String website) {
        mEditOperationManager.beginTransaction();
        mEditOperationManager.add(SuggestPlaceOperation.suggestPlace(cityID, name, categoryID,
                description, tel, email, hours, latitude, longitude, address, website));
        mEditOperationManager.endTransaction(20, getUserID(), null, null);
    }
}
