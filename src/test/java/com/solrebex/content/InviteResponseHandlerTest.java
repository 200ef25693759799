/*
 * Follows invitations through the content layer for two accounts. The first fetches a pending
 * invite to guide 105, sends one for guide 103 to user 12 and accepts 601, which adds user 11 to
 * the guide's travelers on the server. After a logout, the second account sees the invite from
 * user 11 for guide 103 and declines it, which empties its pending list and stores the invite as
 * declined. A single recorder spans the whole test, so the counts passed to await grow from 1 to
 * 4.
 */
package com.solrebex.content;

import static org.junit.Assert.*;

import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.StaySessionManager;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Invite a user to a guide, list the invitations, accept and decline them. */
public class InviteResponseHandlerTest extends ServerTest {
    @Test
    public void inviteListAcceptAndDecline() {
        ContentManager cm = AppData.login("traveler@example.com");
        AppData rec = AppData.record(ContentManager.CONTENT_INVITES_CHANGED, ContentManager.CONTENT_ACCEPT_INVITE_SUCCESS);
        cm.fetchInvites();
        rec.await(ContentManager.CONTENT_INVITES_CHANGED);
        assertEquals("601", cm.getCacheManager().getPendingInvites().get(0).getID());
        assertEquals("105", cm.getCacheManager().getPendingInvites().get(0).getGuideID());

        cm.createStayInvite("103", "12");
        // The count is cumulative, so 2 waits for the broadcast after the invite is created, not
        // the one from the earlier fetch.
        rec.await(ContentManager.CONTENT_INVITES_CHANGED, 2);
        assertTrue(cm.getCacheManager().getSentInvites("103").contains("12"));

        cm.acceptInviteByID("601", null);
        assertEquals("601", rec.await(ContentManager.CONTENT_ACCEPT_INVITE_SUCCESS).getStringExtra(ContentManager.CONTENT_ID));
        // AppData.stored reads the record from the server's own data, so the acceptance is checked
        // where it was stored and not only in the cache.
        assertTrue(((List<?>) AppData.stored(api, "guides", "105").get("Travelers")).contains("11"));

        // The logout comes first so the next login replaces the session; the recorder made above
        // keeps counting.
        StaySessionManager.logout(RuntimeEnvironment.getApplication());
        cm = AppData.login("lukas@example.com");
        cm.fetchInvites();
        rec.await(ContentManager.CONTENT_INVITES_CHANGED, 3);
        String sent = cm.getCacheManager().getPendingInvites().get(0).getID();
        assertEquals("103", cm.getCacheManager().getPendingInvites().get(0).getGuideID());
        // The sender id 11 is the first account, so this is the invite created above for guide
        // 103.
        assertEquals("11", cm.getCacheManager().getPendingInvites().get(0).getFromID());
        cm.declineInviteByID(sent);
        rec.await(ContentManager.CONTENT_INVITES_CHANGED, 4);
        assertTrue(cm.getCacheManager().getPendingInvites().isEmpty());
        assertEquals("declined", AppData.stored(api, "invites", sent).get("Status"));
    }
}
