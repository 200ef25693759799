/*
 * Checks inviting a traveler from the guide editor. The test opens EditGuideActivity on guide
 * "103" and taps the add-traveler button, which starts the invite screen. It searches for "Lukas"
 * and presses the row's Invite. It then checks the back key on the search field, and finally logs
 * in as the invited user to read the pending invite.
 */
package com.solrebex.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.activities.EditGuideActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class InviteStayUserFragmentTest extends ServerTest {
    /** In the guide editor (as "manage" opens it), "invite traveler", a search, and the found user's row sends the invite. */
    @Test
    public void searchedUserIsInvited() {
        AppData.login("traveler@example.com");
        // The editor is built directly with the edit_guide action and the city and guide extras
        // that "manage" would pass.
        EditGuideActivity edit = Robolectric.buildActivity(EditGuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditGuideActivity.class).setAction("com.solrebex.action.edit_guide")
                        .putExtra("com.solrebex.city_id", "1").putExtra("com.solrebex.guide_id", "103")).setup().get();
        edit.findViewById(R.id.guideAddTravelerButton).performClick();
        Activity invite = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        EditText field = (EditText) invite.findViewById(R.id.searchbar_field);
        // No search action is sent: typing alone must bring up the matching row, as the wait
        // shows.
        field.setText("Lukas");
        ListView list = (ListView) invite.findViewById(android.R.id.list);
        waitFor("Lukas's row", () -> Screen.texts(list).contains("Lukas Peeters"));
        Screen.find(list, "Invite").performClick();
        // ShadowToast records the most recent toast; the wait passes once it reads "Invite sent".
        waitFor("the invite sent", () -> "Invite sent".equals(ShadowToast.getTextOfLatestToast()));
        field.requestFocus(); // back on the search field leaves once, on the key's release
        invite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the key-down has been sent, so the screen must still be open here.
        assertFalse(invite.isFinishing());
        invite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(invite.isFinishing());
        // Logging in as the invited user makes AppData.get read that user's data from the server.
        AppData.login("lukas@example.com"); // the invited user's pending invites, as the server lists them
        assertTrue(AppData.get("invite").contains("Tara invited you to the guide My Brugge weekend"));
    }
}
