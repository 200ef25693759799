/*
 * Shows the newest pending guide invite as a modal dialog that neither back nor an outside touch
 * dismisses, with the sender's message and avatar. Decline calls declineInviteByID and closes.
 * Accept calls acceptInviteByID and closes, while a local broadcast receiver registered in
 * onCreate waits for ACCEPT_INVITE_DONE with this invite's id. When it arrives, the receiver
 * refreshes invites and opens the guide in CitiesActivity. onNewIntent reloads the newest invite
 * so a reused dialog shows current data, and it finishes once none remain.
 */
package com.solrebex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.InviteModel;

public class GuideInvitationDialogActivity extends StayDialogActivity implements
		View.OnClickListener {


	private InviteModel mInviteModel = null;

	private BroadcastReceiver mBroadcastReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mInviteModel = getLastInvite();
		// With no pending invite the activity finishes before any layout is set, so no receiver is
		// registered in that case.
		if(mInviteModel == null)
		{
			finish();
		}
		else
		{
			// requestWindowFeature has to run before setContentView, otherwise the platform
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.invite_dialog);
			disableFinishOnTouchOutside();
			findViewById(R.id.invite_decline).setOnClickListener(this);
			findViewById(R.id.invite_accept).setOnClickListener(this);
			updateMessage();
			updateUserDetails();
			registerReceiver();
		}
	}


	private void registerReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.content.ACCEPT_INVITE_DONE");
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// Defaulting to an empty string keeps id non-null for the equals call below.
				String id = Utils.getStringExtra(intent, "com.solrebex.content.ID", "");

				// Compares against the current mInviteModel, which onNewIntent may have replaced
				// since registration.
				if ("com.solrebex.content.ACCEPT_INVITE_DONE".equals(action) && id.equals(mInviteModel.getID())) {

					// The receiver unregisters itself after its first matching broadcast.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					//refresh invitations
					ContentManager.getInstance().fetchInvites();
					Intent i = new Intent(getBaseContext(), CitiesActivity.class);
					// NEW_TASK is required because startActivity is called on the base context
					// rather than the activity; CLEAR_TOP removes activities above an existing
					// CitiesActivity.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction("com.solrebex.action.view_guide");
					i.putExtra("com.solrebex.guide_id", mInviteModel.getGuideID());
					getBaseContext().startActivity(i);
				}
			}
		};

		LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	private void disableFinishOnTouchOutside() {
		setFinishOnTouchOutside(false);
	}

	protected InviteModel getLastInvite() {

		// The last element of the pending list is treated as the newest invite; an empty list
		// gives null.
		final int size = ContentManager.getInstance().getCacheManager().getPendingInvites().size();
		return (size > 0 ? ContentManager.getInstance().getCacheManager()
				.getPendingInvites().get(size - 1) : null);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		mInviteModel = getLastInvite();

		if (mInviteModel == null)
			finish();
		else {
			updateMessage();
			updateUserDetails();
		}
	}

	protected void updateMessage() {

		TextView tv = (TextView) findViewById(R.id.invite_message);
		if (tv != null)
			tv.setText(mInviteModel.getMessage());
	}

	protected void updateUserDetails() {
		ImageView imageView = (ImageView) findViewById(R.id.list_item_stay_user_image);
		if (imageView != null) {
			final String userImageUrl = mInviteModel.getFromUserImage();
			// The avatar is requested at the avatarMedium size in both dimensions, with the invite
			// model supplying the local file path and the sync setting controlling network use.
			final int userSize = getResources().getDimensionPixelSize(R.dimen.avatarMedium);
			boolean isSyncEnabled =  ContentManager.getInstance().isSyncEnabled(null, false);
			StayApplication.mImageDownloader.download(userImageUrl, imageView, true, R.drawable.placeholder_no_user, 0, mInviteModel.toLocalFile(userImageUrl), userSize, userSize, isSyncEnabled, false);
		}
	}

	@Override
	public void onBackPressed() {
		//consume click event to show the dialog all the time until user accept or decline the request
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.invite_decline:
				ContentManager.getInstance().declineInviteByID(mInviteModel.getID());
				// Only decline unregisters here. On accept the receiver stays registered so it can
				// handle ACCEPT_INVITE_DONE and unregister itself then.
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
				finish();
				break;
			case R.id.invite_accept:
				ContentManager.getInstance().acceptInviteByID(mInviteModel.getID(), mInviteModel.getGuideID());
				finish();
				break;
			default:
				break;
		}
	}
}
