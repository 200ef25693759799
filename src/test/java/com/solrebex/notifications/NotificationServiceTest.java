/*
 * Signs in, runs the services the app starts, and waits until the device's registration ID is in
 * user 11's Devices on the server. A broadcast shaped like a GCM push of type 6 must then show
 * notification 6, with plain text, a large icon, an open intent and two actions. The first action,
 * once its services run, adds user 11 to guide 105 and removes the notification. Two more pushes
 * check that each notification keeps its own extras. Signing out must remove the device from the
 * server.
 */
package com.solrebex.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import com.google.android.gcm.GCMRegistrar;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.StaySessionManager;
import com.solrebex.content.ContentManager;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push notifications through the GCM stand-in, accept from the notification (ActionService), unregister on sign-out. */
public class NotificationServiceTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the services the app started (Robolectric only records startService). */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        waitFor("a started service", () -> shadowOf(app).peekNextStartedService() != null);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i)
                    .create().startCommand(0, 1);
        }
    }

    @Test
    public void registerShowAnInvitationAndAcceptItFromTheNotification() throws Exception {
        ContentManager cm = AppData.login("traveler@example.com");
        cm.initialize(null); // the next start, signed in
        runStartedServices();
        // The server's user record must list the ID that GCMRegistrar holds for this app.
        waitFor("the device registered with the server", () ->
                String.valueOf(AppData.stored(api, "users", "11").get("Devices")).contains(GCMRegistrar.getRegistrationId(app)));

        AppData rec = AppData.record(ContentManager.CONTENT_INVITES_CHANGED);
        // setPackage limits the broadcast to the app's own receiver; the extras give the push
        // type, the guide, the invitation and an HTML message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("Type", "6").putExtra("ObjectID", "105")
                .putExtra("InvitationID", "601").putExtra("UserImageID", "531")
                .putExtra("Message", "Mia invited you to <b>Altstadt food walk</b>"));
        runStartedServices();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification ID here equals the push Type, 6.
        waitFor("the notification", () -> notifications.getNotification(6) != null);
        Notification shown = notifications.getNotification(6);
        // The bold tags of the message are gone from the text shown.
        assertEquals("Mia invited you to Altstadt food walk", shadowOf(shown).getContentText().toString());
        assertNotNull(shown.getLargeIcon());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.solrebex.action.fetch_invites", open.getAction());
        assertEquals("com.solrebex.activities.CitiesActivity", open.getComponent().getClassName());
        rec.await(ContentManager.CONTENT_INVITES_CHANGED); // RECEIVED_INVITATION made the app refetch them
        assertEquals(2, shown.actions.length);

        // The first action's PendingIntent starts a service, which only runs through
        // runStartedServices.
        shown.actions[0].actionIntent.send();
        runStartedServices();
        waitFor("the invitation accepted", () ->
                ((List<?>) AppData.stored(api, "guides", "105").get("Travelers")).contains("11"));
        // Accepting the invitation cancels notification 6.
        assertNull(notifications.getNotification(6));

        // two pushes of other types in a row: the first notification still opens its own guide
        for (String[] push : new String[][] {{"1", "101", "Lukas commented on <b>Brugge classics</b>"},
                {"3", "102", "Lukas joined <b>Beer and chocolate</b>"}}) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("Type", push[0]).putExtra("ObjectID", push[1])
                    .putExtra("Message", push[2]));
            runStartedServices();
            waitFor("notification " + push[0], () -> notifications.getNotification(Integer.parseInt(push[0])) != null);
        }
        assertEquals("101", shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent()
                .getStringExtra("com.solrebex.guide_id"));

        // The ID is read before sign-out, because the server record is then checked for its
        // absence.
        String device = GCMRegistrar.getRegistrationId(app);
        StaySessionManager.logout(app); // "Sign out" unregisters the device
        runStartedServices();
        waitFor("the device removed from the server", () ->
                !String.valueOf(AppData.stored(api, "users", "11").get("Devices")).contains(device));
    }
}
