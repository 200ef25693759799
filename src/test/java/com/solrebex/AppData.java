package com.solrebex;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.solrebex.api.LoginResponseHandler;
import com.solrebex.api.SessionApi;
import com.solrebex.content.ContentManager;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;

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
}
