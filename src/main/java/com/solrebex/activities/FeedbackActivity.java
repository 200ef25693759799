/*
 * Collects a feedback comment and a category picked from two radio buttons, plus an email address
 * when no user is signed in, then sends them through ContentManager.reportIssue and closes. An
 * intent action can preselect the missing-city category, and an extra can prefill the comment.
 * Sending starts from the toolbar menu item or, on tablets only, from an on-screen button. Both
 * paths call onSendClicked, which shows a toast instead of sending when the comment is empty.
 */
package com.solrebex.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;

public class FeedbackActivity extends StayActivity implements
		View.OnClickListener {

	/**
	 * Radio buttons treated as one exclusive group. setCheckedExclusive and getFeedbackType both
	 * iterate this array, so a new category needs its id here and a case in getFeedbackType.
	 */
	private final int[] radioButtonIds = {
			R.id.question_radio_button, R.id.missingcity_radio_button
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.feedback_title), true);

		boolean missingCity = false;
		// The action is null-checked first because an intent started without an action returns
		// null from getAction.
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals("com.solrebex.action.feedbackappmissincity"))
			missingCity = true;
		if (missingCity)
			setCheckedExclusive(R.id.missingcity_radio_button);

		String feedbackComment = getIntent().getStringExtra("com.solrebex.data.feedback_comment");
		if (feedbackComment != null) {

			EditText commentEditText = (EditText) findViewById(R.id.feedback_comment);
			if (commentEditText != null) {
				commentEditText.setText(feedbackComment);
			}
		}

		// The email field is hidden whenever ContentManager has a user, matching getEmail, which
		// then takes the user's email instead of reading the field.
		final View emailLayout = findViewById(R.id.feedback_email_layout);
		if (emailLayout != null)
			emailLayout.setVisibility(ContentManager.getInstance().hasUser() ? View.GONE : View.VISIBLE);

		Button send = (Button) findViewById(R.id.send);
		// The send button is left in its layout state unless the device is a tablet; only then is
		// it made visible and wired to onClick.
		if(send != null && DeviceUtils.isTablet(this)){
			send.setVisibility(View.VISIBLE);
			send.setOnClickListener(this);
		}
		Utils.forceTileMode(findViewById(R.id.feedback_activity_root));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.feedback_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onRadioButtonClicked(View view) {

		// Enforces single selection once a button becomes checked by unchecking every other id in
		// radioButtonIds; an unchecked state changes nothing.
		if (((RadioButton) view).isChecked())
			setCheckedExclusive(view.getId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.send:
				onSendClicked();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	public void onSendClicked() {

		final String description = this.getDescription();
		// A missing comment view (null) and blank text both count as no description and lead to
		// the validation toast.
		if (description != null && description.length() > 0) {

			ContentManager.getInstance().reportIssue(getFeedbackType(),
					null, null, description, this.getEmail());
			// finish only schedules the activity to close, so the keyboard can still be hidden on
			// the next line.
			finish();
			Utils.hideSoftKeyboard(this, R.id.feedback_comment);

		} else
			Toast.makeText(this,
					getString(R.string.reportissue_comment_valication),
					Toast.LENGTH_SHORT).show();
	}

	protected String getEmail() {
		String email;
		// Prefers the signed-in user's email; otherwise reads the field, giving null only when
		// that view is absent and an empty string when it is blank.
		if (ContentManager.getInstance().getUser() != null)
			email = ContentManager.getInstance().getUser().getEmail();
		else {
			TextView emailAddr = (TextView) findViewById(R.id.feedback_email);
			if (emailAddr != null)
				email = emailAddr.getText().toString();
			else email = null;
		}
		return email;
	}

	protected String getDescription() {
		TextView description = (TextView) findViewById(R.id.feedback_comment);
		if (description != null)
			return description.getText().toString();
		return null;
	}

	protected String getFeedbackType() {
		// Every id is checked, so if several were checked the last one wins; with none checked the
		// result stays "30". Example: the missing-city button checked yields "80".
		String feedbackType = "30";
		for (int id : this.radioButtonIds) {

			RadioButton rb = ((RadioButton) findViewById(id));
			if (rb != null && rb.isChecked()) {

				switch (id) {
					case R.id.question_radio_button:
						feedbackType = "30";
						break;
					case R.id.missingcity_radio_button:
						feedbackType = "80";
						break;
					default:    // won't get here, but just in case
						break;
				}
			}
		}
		return feedbackType;
	}

	protected void setCheckedExclusive(int checkedId) {
		// Example: checkedId is the missing-city id, so the question button is set unchecked and
		// the missing-city button checked.
		for (int id : this.radioButtonIds) {
			RadioButton rb = ((RadioButton) findViewById(id));
			if (rb != null)
				rb.setChecked(checkedId == id);
		}
	}

	@Override
	public void onClick(View view) {

		// Only the tablet send button registers this listener, so no other view id is expected
		// here.
		switch (view.getId()) {

			case R.id.send:
				onSendClicked();
				break;

			default:
				break;
		}
	}


	/**
	 * Hides the soft keyboard when the activity pauses
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Utils.hideSoftKeyboard(this, R.id.feedback_comment);
	}
}
