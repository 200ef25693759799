package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsUserActivityTest extends ServerTest {
    /** Job 11: settings, Profile, a new first name, Save: the server stores it and the user read back has it. */
    @Test
    public void profileSavedToTheServer() {
        ContentManager content = AppData.login("traveler@example.com");
        SettingsMainActivity main = Robolectric.buildActivity(SettingsMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsMainActivity.class)).setup().get();
        main.findViewById(R.id.settings_menu_user).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        SettingsUserActivity user = Robolectric.buildActivity(SettingsUserActivity.class, next).setup().get();
        waitFor("the profile", () -> "Tara".equals(((EditText) user.findViewById(R.id.first_name)).getText().toString()));
        ((EditText) user.findViewById(R.id.first_name)).setText("Tamara");
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_USER_CHANGED);
        shadowOf(user).clickMenuItem(R.id.save);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        content.fetchCurrentUser();
        waitFor("the stored name", () -> "Tamara".equals(content.getUser().getFirstName()));
    }
}
