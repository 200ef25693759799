/*
 * Signed in with the launcher running, fetching invites makes the app start the invitation dialog.
 * The test finds that intent among the application's started intents and builds the dialog from
 * it. It checks that the message names the inviter, then accepts. It then waits for guide 105 to
 * appear among the user's guides in city 2 and checks that a view-guide intent for it follows.
 */
package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.content.ContentManager;
import com.solrebex.models.GuideModel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GuideInvitationDialogActivityTest extends ServerTest {
    /** A pending invite shows the dialog over the running app; accept makes the user a traveler of the guide. */
    @Test
    public void acceptedInviteOpensTheGuide() {
        ContentManager content = AppData.login("traveler@example.com");
        // A running launcher is set up first, so the dialog shows over the app.
        Robolectric.buildActivity(CitiesActivity.class).setup();
        // Recording starts before the fetch so that its broadcast cannot be missed.
        AppData rec = AppData.record(ContentManager.CONTENT_INVITES_CHANGED, ContentManager.CONTENT_USER_CHANGED);
        content.fetchInvites();
        rec.await(ContentManager.CONTENT_INVITES_CHANGED);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other started intents are skipped until the dialog's own is found.
        while (shown != null && !GuideInvitationDialogActivity.class.getName().equals(shown.getComponent().getClassName())) {
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        GuideInvitationDialogActivity dialog = Robolectric.buildActivity(GuideInvitationDialogActivity.class, shown).setup().get();
        String message = ((TextView) dialog.findViewById(R.id.invite_message)).getText().toString();
        // The message is passed as the assertion's text, so a failure shows what was displayed.
        assertTrue(message, message.contains("Mia"));
        dialog.findViewById(R.id.invite_accept).performClick();
        // The dialog closes right on accept, before the server's change shows in the content.
        assertTrue(dialog.isFinishing());
        waitFor("guide 105 among the user's guides", () -> {
            // Guide 105 belongs to city 2, so it is looked for among that city's user guides.
            for (GuideModel guide : content.getPartialUserGuidesForCity("2")) if ("105".equals(guide.getID())) return true;
            return false;
        });
        // After acceptance, the next started intent is the one that opens the accepted guide.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.solrebex.action.view_guide", view.getAction());
        assertEquals("105", view.getStringExtra("com.solrebex.guide_id"));
    }
}
