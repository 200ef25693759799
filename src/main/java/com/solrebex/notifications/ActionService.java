/*
 * Handles the Accept and Decline buttons of an invitation notification on the intent service's
 * worker thread. It compares the intent's action with the two invitation actions, clears the
 * invitation notification, then posts the choice and the invitation ID as a form to the invite
 * endpoint through NotificationService.post.
 */
package com.solrebex.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.solrebex.api.StayApiBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActionService extends IntentService {
    private static final String TAG = ActionService.class.getSimpleName();

    public ActionService() {
        super("ActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || intent.getAction() == null)
            return;

        boolean acceptInvitation = intent.getAction().equals(NotificationService.ACCEPT_INVITATION);
        boolean declineInvitation = intent.getAction().equals(NotificationService.DECLINE_INVITATION);

        // Any other action is ignored. The notification is cancelled before the request is made,
        // so it disappears even if the post fails.
        if(acceptInvitation || declineInvitation) {
            // Cancel Invitation Notifications
            NotificationService.cancelInvitationNotifications(this);
            
            // Handle Invitation
            handleInvitation(acceptInvitation, intent.getStringExtra("com.solrebex.invitation_id"));
        }
    }

    
    private void handleInvitation(boolean accept, String invitationID) {
        // A null or empty ID skips the request, although the notification has already been
        // cancelled by then.
        if(invitationID != null && invitationID.length() > 0) {
            List<NameValuePair> values = new ArrayList<NameValuePair>();
            values.add(new BasicNameValuePair("Action", (accept) ? "Accept" : "Decline"));
            values.add(new BasicNameValuePair("ID", invitationID));
            
            NotificationService.post(this, StayApiBase.STAY_API_INVITE_URL, values);
        }
    }
}
