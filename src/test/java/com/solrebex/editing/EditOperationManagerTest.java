/*
 * Checks the edit queue: edits made offline are applied to the local database at once under
 * temporary ids, kept for the user, and sent when a connectivity broadcast arrives, one batch per
 * city, after which the temporary ids give way to the server's. The second test checks the batch
 * JSON, and that a place added to a guide known only by its temporary id, and the place's photo,
 * end up on the real objects. The third keeps a batch that failed while the server was down and
 * sends it to a restarted server.
 */
package com.solrebex.editing;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.content.ContentManager;
import com.solrebex.models.GuideModel;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import stubs.apiserver.StayApiServer;

/** The edit queue, and the batch rules it rests on (one batch per city, temporary ids). */
public class EditOperationManagerTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editsAppliedLocallyStoredOfflineAndSentWhenTheNetworkReturns() throws Exception {
        ContentManager cm = AppData.login("traveler@example.com");
        AppData.download("1");
        AppData.network(false);
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_CITY_EDITS_STARTED,
                ContentManager.CONTENT_CITY_EDITS_ENDED, ContentManager.CONTENT_STORED_EDITS_REPORTED);
        // Creating a guide with a place while offline returns its EditGuideOperation; the guide
        // gets a temporary id and can already be read from the local database.
        String tempID = ((EditGuideOperation) cm.createUserGuideWithPlace("1", "Rainy day", null, true,
                "Venue-201", null, null)).mGuideID;
        assertTrue(EditOperation.isTemporaryID(tempID));
        GuideModel local = cm.getDatabaseManager().getUserGuideBlocking(tempID);
        assertEquals("Rainy day", local.getTitle());
        assertEquals(Collections.singletonList("201"), local.getPlaceIDs());
        // City 2 is not downloaded, yet this edit still reports success and is queued for user 11
        // along with the city 1 edit.
        cm.createUserGuide("2", "Salzburg plans", null, false);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        assertTrue(EditOperationManager.hasOperations(app, "11"));
        // The server's user record must not yet show the guide, so nothing was sent while offline.
        assertFalse(AppData.get("user").contains("Rainy day"));

        AppData.network(true);
        // The connectivity broadcast starts sending the stored operations; the second
        // CITY_EDITS_ENDED means both city batches are done.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        rec.await(ContentManager.CONTENT_CITY_EDITS_ENDED, 2);
        HashSet<String> cities = new HashSet<>();
        for (Intent i : rec.got) {
            if (ContentManager.CONTENT_CITY_EDITS_STARTED.equals(i.getAction())) {
                cities.add(i.getStringExtra(ContentManager.CONTENT_ID));
            }
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("1", "2")), cities);
        assertEquals(2, rec.count(ContentManager.CONTENT_CITY_EDITS_STARTED));
        // The report text is the edit_report_success string formatted with 1 and 1, carried in the
        // report broadcast's CONTENT_ID extra.
        assertEquals(app.getString(com.solrebex.R.string.edit_report_success, 1, 1),
                rec.last(ContentManager.CONTENT_STORED_EDITS_REPORTED).getStringExtra(ContentManager.CONTENT_ID));
        assertFalse(EditOperationManager.hasOperations(app, "11"));
        String user = AppData.get("user");
        assertTrue(user.contains("Rainy day") && user.contains("Salzburg plans"));
        // After sending, the temporary-id guide is gone from the database and the same title
        // exists under a real id that the server lists with place 201.
        assertNull(cm.getDatabaseManager().getUserGuideBlocking(tempID));
        String realID = null;
        for (GuideModel g : cm.getDatabaseManager().getUserGuidesBlocking("1").values()) {
            if ("Rainy day".equals(g.getTitle())) realID = g.getID();
        }
        assertFalse(EditOperation.isTemporaryID(realID));
        assertTrue(AppData.get("guide?id=" + realID).contains("\"ID\":\"201\""));
    }

    @Test
    public void batchResolvesTemporaryIdsForChainedOperationsAndUploads() throws Exception {
        ContentManager cm = AppData.login("traveler@example.com");
        File photo = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a small 8×8 PNG so the place has a real file to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_EDITS_FAILED,
                ContentManager.CONTENT_GUIDE_CHANGED);
        EditPlaceOperation place = (EditPlaceOperation) cm.createUserGuideWithUserPlace("1", "Hidden Brugge", null,
                true, "Secret garden", "5", "51.2", "3.22", null, null, null, null, null,
                Collections.singletonList(photo.getPath()), null, null, false);
        String tempPlace = place.getObjectID();
        assertTrue(EditOperation.isTemporaryID(tempPlace));
        // the batch: a guide Create with its temporary id, and a place AddToGuide that names it
        String batch = EditOperationManager.getBatchContent(java.util.Arrays.asList(
                EditGuideOperation.createGuide("11", "1", "T\"itle", null, EditOperation.Access.Private, null), place));
        // The batch is a JSON array; its first entry is the guide Create posted to /guide, and a
        // title containing a quote must survive the escaping.
        Object[] parsed = new ObjectMapper().readValue(batch, Object[].class);
        assertEquals("/guide", ((Map<?, ?>) parsed[0]).get("Url"));
        assertEquals("T\"itle", ((Map<?, ?>) ((Map<?, ?>) parsed[0]).get("Post")).get("Title"));
        // The test waits for two success broadcasts and checks there was no failure before reading
        // the guide's real id.
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS, 2);
        assertNull(rec.last(ContentManager.CONTENT_EDITS_FAILED));
        String guideID = rec.await(ContentManager.CONTENT_GUIDE_CHANGED).getStringExtra(ContentManager.CONTENT_ID);
        assertFalse(EditOperation.isTemporaryID(guideID));
        String guide = AppData.get("guide?id=" + guideID);
        assertTrue(guide, guide.contains("Hidden Brugge") && guide.contains("Secret garden"));
        String placeID = null;
        // The place is found by name in the guide's Places array; its real id shows the temporary
        // guide id was resolved within the batch.
        for (Object p : (java.util.List<?>) new ObjectMapper().readValue(guide, Map.class).get("Places")) {
            if ("Secret garden".equals(((Map<?, ?>) p).get("Name"))) placeID = (String) ((Map<?, ?>) p).get("ID");
        }
        assertFalse(EditOperation.isTemporaryID(placeID));
        final String realPlace = placeID;
        // The photo upload finishes later and must land on the real place id, so this polls the
        // image endpoint until an owner appears.
        waitFor("the photo uploaded to the real place", () ->
                AppData.get("image?ObjectID=" + realPlace + "&ObjectType=Place").contains("OwnerID"));
    }

    @Test
    public void aFailedBatchIsKeptAndSentLater() throws Exception {
        ContentManager cm = AppData.login("traveler@example.com");
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_FAILED, ContentManager.CONTENT_STORED_EDITS_REPORTED);
        // With the server stopped the send fails, and the operation stays queued for user 11.
        api.stop();
        cm.createUserGuide("2", "Lost and found", null, false);
        rec.await(ContentManager.CONTENT_EDITS_FAILED);
        assertTrue(EditOperationManager.hasOperations(app, "11"));

        // A new server instance has no session, hence the second login before the connectivity
        // broadcast resends the queue.
        api = StayApiServer.start(StayApiServer.DEFAULT_PORT); // a new server: sign in again
        AppData.login("traveler@example.com");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(app.getString(com.solrebex.R.string.edit_report_success, 1, 1),
                rec.await(ContentManager.CONTENT_STORED_EDITS_REPORTED).getStringExtra(ContentManager.CONTENT_ID));
        assertTrue(AppData.get("user").contains("Lost and found"));
        assertFalse(EditOperationManager.hasOperations(app, "11"));
    }
}
