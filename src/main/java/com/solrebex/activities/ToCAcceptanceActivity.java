/*
 * Shows the terms of service in a web view and returns whether the user accepted them. onCreate
 * closes with RESULT_CANCELED when the cached user does not need to accept, or when there is no
 * network or sync. Cancel logs the user out, while Agree records the agreement when a user is
 * logged in. Both close the screen with a result code for the caller.
 */
package com.solrebex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StaySessionManager;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.UserModel;

public class ToCAcceptanceActivity extends StayActivity implements View.OnClickListener {

	/**
	 * Request codes for starting this screen; TOC_ACCEPT is the next number, 1441.
	 */
	public static final int TOC_ACCEPT_AND_CREATE_ACCOUNT = 1440;
	public static final int TOC_ACCEPT = TOC_ACCEPT_AND_CREATE_ACCOUNT + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is added, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		
		UserModel user = ContentManager.getInstance().getUser();
		// A null user, as during account creation, still goes through acceptance.
		if(user!=null && !user.requireToAcceptNewAgreement()) {
			// Current user doesn't have to accept this
			setResult(RESULT_CANCELED);
			finish();
		}
		setContentView(R.layout.toc_acceptance);
		if(user!=null && user.requireToAcceptNewAgreement()) {
			// Change heading text for Existing User profile
			TextView headerLayoutTextView = (TextView)findViewById(R.id.header_layout);
			if(headerLayoutTextView != null) {
				headerLayoutTextView.setText(getString(R.string.toc_accept_heading_for_existing_user));
			}
		}

		WebView webView = (WebView) findViewById(R.id.toc);
		// The web content is loaded only when there is a connection and sync is enabled; otherwise
		// the screen closes as cancelled.
		if (webView != null && !Utils.networkConnectionMissing(this, getString(R.string.error_network_missing))
				&& ContentManager.getInstance().isSyncEnabled(null, true)) {
			webView.loadUrl("https://www.company.example/tos/");
		} else {
			// we can't display content as offline
			setResult(RESULT_CANCELED);
			finish();
		}

		Button agree = (Button)findViewById(R.id.agree);
		if(agree != null) {
			agree.setOnClickListener(ToCAcceptanceActivity.this);
		}
		
		Button cancel = (Button)findViewById(R.id.cancel);
		if(cancel != null) {
			cancel.setOnClickListener(ToCAcceptanceActivity.this);
		}	
	}


	@Override
	public void onClick(View v) {
		if(v != null) {
			switch (v.getId()) {

				case R.id.cancel :
					// Declining is treated as leaving the account: the session ends before the
					// caller sees RESULT_CANCELED.
					StaySessionManager.logout(this);
					setResult(RESULT_CANCELED);
					finish();
				break;
				
				case R.id.agree :
					// Only a logged-in user gets the agreement recorded here; without one,
					// RESULT_OK still tells the caller the terms were accepted.
					if (ContentManager.getInstance().hasUser() &&
						ContentManager.getInstance().isLoggedIn()) {
						ContentManager.getInstance().updateUserAgreement();
					}
					setResult(RESULT_OK);
					finish();
				break;
			}
		}
	}

}
