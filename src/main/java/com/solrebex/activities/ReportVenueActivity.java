/*
 * Collects a venue issue report (issue type from a radio group, a description, and an email when
 * no user exists) and sends it through ContentManager for the place and city given in the intent.
 * The send action is a menu item on every device and also a visible button on tablets. Both paths
 * end in onSendClicked, which validates the description, looks up the place type, reports and
 * finishes.
 */
package com.solrebex.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.PlaceModel;

/**
 * ReportVenueActivity lets the user report an issue with the venue.
 *
 */
public class ReportVenueActivity extends StayActivity implements View.OnClickListener {

	//Internal data
	private String mCityID;
	private String mPlaceID;

	public void onCreate(Bundle savedInstanceState) {
		// The intent is read before super.onCreate; the saved bundle only fills in IDs the intent
		// lacks.
		mPlaceID = getIntent().getStringExtra("com.solrebex.place_id");
		mCityID = getIntent().getStringExtra("com.solrebex.city_id");
		
	    super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (mCityID == null) {
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			}
			if (mPlaceID == null) {
				mPlaceID = savedInstanceState.getString("com.solrebex.place_id");
			}
		}
		
	    setContentView(R.layout.report_venue_activity);
	    ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.reportvenue_title), !DeviceUtils.isTablet(this));
	    
	    
	    Button buttonSave = (Button)findViewById(R.id.send);
		// The button shares the menu item's id, so both the button and the menu reach
		// onSendClicked.
		if (buttonSave != null  &&  DeviceUtils.isTablet(this)) {
			buttonSave.setVisibility(View.VISIBLE);
			buttonSave.setOnClickListener(this);
		}
	    
		View emailLayout = findViewById(R.id.reportvenue_email_layout);
		if (emailLayout != null) {
			// The email field is hidden when a user exists, since getEmail then takes the user's
			// address.
			emailLayout.setVisibility(
					ContentManager.getInstance().hasUser() ? View.GONE : View.VISIBLE);
		}

		Utils.forceTileMode(findViewById(R.id.reportvenue_root));		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.report_venue_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.solrebex.city_id", mCityID);
		outState.putString("com.solrebex.place_id", mPlaceID);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.send:
	        	onSendClicked();
	            handled = true;
	            break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
	public void onSendClicked() {
		
		String description = getDescription();
		String issueType = getIssueType();

		//"I want to report a closed venue" type by default supplies description
		if ("20".equals(issueType)  &&  (description == null  ||  description.length() == 0)) {
			description = getString(R.string.reportvenue_closedvenue);
		}
		
		if (!"20".equals(issueType)  &&  (description == null  ||  description.length() <= 0)) {
			Toast.makeText(this, getString(R.string.reportissue_desc_valication), Toast.LENGTH_SHORT).show();
		} else {
			PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
			// If the place is not found, the report uses the type "Place".
			String placeType = place != null ? place.getType() : "Place";
			ContentManager.getInstance().reportIssue(issueType, placeType, mPlaceID, description, getEmail()); 
			finish();
		}
	}
	
	/**
	 * The user's email takes precedence over the text field; with neither a user nor a field the
	 * result is null.
	 */
	protected String getEmail() {
		String email = null;
		
		if (ContentManager.getInstance().getUser() != null) {
			email = ContentManager.getInstance().getUser().getEmail();
		} else {
			TextView textView = (TextView)findViewById(R.id.reportvenue_email);
			email = textView != null ? textView.getText().toString() : null;
		}
		
		return email;
	}
	
	protected String getDescription() {
		TextView textView = (TextView)findViewById(R.id.reportvenue_description);
		return textView != null ? textView.getText().toString() : null;
	}
	
	protected String getIssueType() {
		// Stays "100" when the group is missing or no option is checked, since the checked id then
		// matches no case.
		String type = "100";
		
		RadioGroup group = (RadioGroup)findViewById(R.id.reportvenue_issuetypegroup);
		if (group == null) {
			type = "100";
		} else {
			int id = group.getCheckedRadioButtonId();
			switch (id) {
				case R.id.reportvenue_incorrectcontent:
					type = "10";
					break;
				case R.id.reportvenue_inaccuratelocation:
					type = "70";
					break;
				case R.id.reportvenue_closedvenue:
					type = "20";
					break;
				case R.id.reportvenue_other:
					type = "100";
					break;
				default:
					type = "100";
					break;
			}
		}
		
		return type;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send:
				onSendClicked();
				break;
		}
	}
}
