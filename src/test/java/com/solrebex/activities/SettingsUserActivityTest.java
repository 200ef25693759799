/*
 * Drives the settings screens under Robolectric against the test server that ServerTest supplies,
 * and checks that what each screen changes reaches the server or the ContentManager. Each test
 * logs in through AppData, then calls open, which starts SettingsMainActivity, clicks one menu
 * entry and builds the activity that click launched. The main field keeps the settings screen from
 * the latest open call, so the logout test can read cookies from it and click its logout button.
 * Broadcasts are awaited through AppData recorders, and slower effects are polled with waitFor.
 */
package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import com.loopj.android.http.PersistentCookieStore;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SettingsUserActivityTest extends ServerTest {
    /**
     * The settings screen built by the most recent open call; it is null until open runs and is
     * replaced on every call.
     */
    private SettingsMainActivity main;

    /** Opens the settings, then the entry with that id; returns the screen it starts. */
    private <T extends android.app.Activity> T open(int entry, Class<T> type) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        main = Robolectric.buildActivity(SettingsMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsMainActivity.class)).setup().get();
        main.findViewById(entry).performClick();
        // The click only records the intent on the shadow; the target screen is built here from
        // that intent, and getNextStartedActivity consumes it, so a later call sees the next
        // started activity.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Settings, Profile, a new first name, Save: the server stores it and the user read back has it. */
    @Test
    public void profileSavedToTheServer() {
        ContentManager content = AppData.login("traveler@example.com");
        SettingsUserActivity user = open(R.id.settings_menu_user, SettingsUserActivity.class);
        // The profile loads asynchronously, so the edit waits until the server's first name shows;
        // setting the text earlier could be overwritten when the load arrives.
        waitFor("the profile", () -> "Tara".equals(((EditText) user.findViewById(R.id.first_name)).getText().toString()));
        ((EditText) user.findViewById(R.id.first_name)).setText("Tamara");
        // The recorder is made before the save click so that the success broadcast can't be
        // missed.
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_USER_CHANGED);
        shadowOf(user).clickMenuItem(R.id.save);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        // Refetching reads the user back from the server instead of relying on the locally edited
        // field.
        content.fetchCurrentUser();
        waitFor("the stored name", () -> "Tamara".equals(content.getUser().getFirstName()));
    }

    /** On a mobile network, unticking 3G sync keeps a downloaded city offline; "delete offline data" removes it. */
    @Test
    public void connectionSettingsGateSyncAndDeleteOfflineData() {
        ContentManager content = AppData.login("traveler@example.com");
        AppData.download("1");
        // Marks the active network as a connected mobile network, which is the case the 3G sync
        // checkbox governs.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        SettingsConnectionActivity screen = open(R.id.settings_menu_connection, SettingsConnectionActivity.class);
        CheckBox sync = (CheckBox) screen.findViewById(R.id.settings_3g_sync_checkbox);
        assertTrue(sync.isChecked());
        // After the click only the query for city "1" with false turns off; the same city with
        // true and city "2", which this test never downloads, stay enabled.
        assertTrue(content.isSyncEnabled("1", false));
        sync.performClick();
        assertFalse(content.isSyncEnabled("1", false));
        assertTrue(content.isSyncEnabled("1", true));
        assertTrue(content.isSyncEnabled("2", false));
        screen.findViewById(R.id.settings_offline_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the city deleted", () -> !content.isCityAvailableOffline("1"));
    }

    /** Unticking tracking in the privacy screen turns it off where the tracker reads it, and the screen shows it. */
    @Test
    public void privacySettingIsStored() {
        AppData.login("traveler@example.com");
        SettingsPrivacyActivity screen = open(R.id.settings_menu_privacy, SettingsPrivacyActivity.class);
        screen.findViewById(R.id.settings_tracking_checkbox).performClick();
        // The checkbox writes straight through to the ContentManager singleton, so this assert
        // needs no wait.
        assertFalse(ContentManager.getInstance().isTrackingEnabled());
        // A freshly built screen shows that the value is read back from storage and not kept in
        // the first screen's views; the crash checkbox stays ticked, so only tracking changed.
        SettingsPrivacyActivity again = open(R.id.settings_menu_privacy, SettingsPrivacyActivity.class);
        assertFalse(((CheckBox) again.findViewById(R.id.settings_tracking_checkbox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.settings_crash_checkbox)).isChecked());
    }

    /** "Log out" in the settings ends the session (also on the server), clears the user, and opens the city list to sign in; after logging in again it lists the server's cities. */
    @Test
    public void logoutFromTheSettings() {
        ContentManager content = AppData.login("traveler@example.com");
        open(R.id.settings_menu_user, SettingsUserActivity.class);
        // Opening Profile only makes sure main exists; the cookie comes from the persistent store
        // the login filled, and is sent by hand below as the stay cookie.
        String cookie = "stay=" + new PersistentCookieStore(main).getCookies().get(0).getValue();
        main.findViewById(R.id.settings_logout).performClick();
        // Logout reaches the server asynchronously, so this polls the user endpoint with the old
        // cookie until it gets a 401; an IOException fails the test at once instead of retrying.
        waitFor("the old cookie refused", () -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(StayApiBase.STAY_API_USER_URL).openConnection();
                c.setRequestProperty("Cookie", cookie);
                return c.getResponseCode() == 401;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(content.isLoggedIn());
        assertFalse(content.hasUser());
        // Logout's start of CitiesActivity with the sign-in action is recorded on the settings
        // screen's shadow.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CitiesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.solrebex.action.signin", next.getAction());
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class, next).setup().get();
        // Logging in only after the launcher exists checks that the city list fills on its own
        // once a session is back.
        AppData.login("traveler@example.com");
        waitFor("the cities listed again", () -> Screen.texts(launcher.findViewById(R.id.recycler_view)).contains("Salzburg"));
    }
}
