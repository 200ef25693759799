package com.solrebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import com.solrebex.api.LoginResponseHandler;
import com.solrebex.api.SessionApi;
import com.solrebex.content.ContentManager;
import com.loopj.android.http.PersistentCookieStore;
import com.solrebex.api.StayApiBase;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import org.apache.http.cookie.Cookie;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.apiserver.StayApiServer;

/** Test helper of the data-layer tests: records the app's local broadcasts, and signs in as the login screen does. */
public class AppData extends BroadcastReceiver {
    public final List<Intent> got = new CopyOnWriteArrayList<>();

    public static AppData record(String... actions) {
        AppData recorder = new AppData();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        got.add(intent);
    }

    public Intent last(String action) {
        Intent found = null;
        for (Intent intent : got) if (action.equals(intent.getAction())) found = intent;
        return found;
    }

    /** Waits for the n-th broadcast of that action (1 = the first) and returns it. */
    public Intent await(String action, int n) {
        ServerTest.waitFor(action, () -> count(action) >= n);
        return last(action);
    }

    public Intent await(String action) {
        return await(action, 1);
    }

    public int count(String action) {
        int n = 0;
        for (Intent intent : got) if (action.equals(intent.getAction())) n++;
        return n;
    }

    /** Logs in with e-mail as LoginSignupActivity does, then fetches the user; returns the content manager. */
    public static ContentManager login(String email) {
        Context app = RuntimeEnvironment.getApplication();
        AppData rec = record(LoginResponseHandler.LOGIN_WITH_STAY_SUCCESS, ContentManager.CONTENT_USER_CHANGED);
        SessionApi.loginWithEmail(email, "secret", app, new LoginResponseHandler(new WeakReference<>(app),
                LoginResponseHandler.Action.LOGIN_WITH_STAY));
        assertEquals(200, rec.await(LoginResponseHandler.LOGIN_WITH_STAY_SUCCESS)
                .getIntExtra(LoginResponseHandler.LOGIN_HTTP_STATUS_CODE, 0));
        ContentManager.getInstance().fetchCurrentUser();
        rec.await(ContentManager.CONTENT_USER_CHANGED);
        return ContentManager.getInstance();
    }

    /** Downloads a city for offline use as the download button does, and waits until it is done. */
    public static void download(String cityID) {
        AppData rec = record(ContentManager.CONTENT_ALL_CITIES_CHANGED, "com.solrebex.downloader.DONE");
        ContentManager.getInstance().fetchAllCities(null);
        rec.await(ContentManager.CONTENT_ALL_CITIES_CHANGED);
        ContentManager.getInstance().downloadCity(cityID);
        rec.await("com.solrebex.downloader.DONE");
    }

    /** Turns the device's network off (null) or on (Wi-Fi). */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** What the API stand-in answers now to a GET of that API path, asked with the app's session cookie. */
    public static String get(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StayApiBase.STAY_API_INFO_URL.replace("info", pathAndQuery))
                    .openConnection();
            for (Cookie cookie : new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
                c.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What the API stand-in stores now under that table and id (read from its store). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> stored(StayApiServer api, String table, String id) {
        try {
            Field store = StayApiServer.class.getDeclaredField("mStore");
            store.setAccessible(true);
            Object s = store.get(api);
            Field rows = s.getClass().getDeclaredField(table);
            rows.setAccessible(true);
            synchronized (s) {
                Map<String, Object> row = ((Map<String, Map<String, Object>>) rows.get(s)).get(id);
                return row == null ? null : new HashMap<>(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
