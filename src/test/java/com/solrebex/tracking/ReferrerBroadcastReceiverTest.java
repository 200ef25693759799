/*
 * Sends install-referrer broadcasts to the app and checks what ContentManager keeps: pid, campaign
 * and the venueid inside the af_dp link. Signing in must send pid and c to the server as user 11's
 * Ref and Campaign. A later referrer must reach the server in the batch and come back in the
 * refetched user. A referrer that cannot be URL-decoded is dropped and leaves the last pid in
 * place.
 */
package com.solrebex.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The install referrer goes into the login data and, once signed in, into the batch (user Ref). */
public class ReferrerBroadcastReceiverTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The string is URL-encoded, because the receiver decodes the referrer extra.
     */
    private void referrer(String decoded) throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", java.net.URLEncoder.encode(decoded, "UTF-8")));
    }

    @Test
    public void installReferrerIntoLoginAndBatch() throws Exception {
        ContentManager cm = ContentManager.getInstance();
        // The af_dp value is a link whose venueid, 204, is read back through
        // getSuggestedBrandVenue.
        referrer("pid=casa&c=spring&af_dp=stay://open?venueid=204&cityid=1");
        waitFor("the referrer", cm::hasReffPidReceived);
        assertEquals("casa", cm.getReffPidReceived());
        assertEquals("spring", cm.getReffcampaignReceived());
        assertEquals("204", cm.getSuggestedBrandVenue("venueid"));

        ContentManager signedIn = AppData.login("traveler@example.com");
        assertEquals("casa", AppData.stored(api, "users", "11").get("Ref"));
        assertEquals("spring", AppData.stored(api, "users", "11").get("Campaign"));

        referrer("pid=partner7");
        // With the user signed in, the new pid goes out in the batch, and the user is then
        // refetched with it.
        waitFor("the new ref code sent in the batch", () -> "partner7".equals(AppData.stored(api, "users", "11").get("Ref")));
        waitFor("the user refetched with it", () -> "partner7".equals(signedIn.getRefCode()));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "pid=casa&c=50%off")); // not encoded: it cannot be decoded and is dropped
        // Running the main looper until it is idle makes the receiver handle the broadcast before
        // the check; waitFor could not prove that nothing changed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("partner7", cm.getReffPidReceived());
    }
}
