/*
 * Lets the user edit one of their city guides or start a new one, using the guide and city IDs
 * from the launching intent, with saved state filling in any ID the intent lacks. Each refresh
 * rebuilds a spinner of the user's guides for the city, plus a create-new entry, and fills the
 * form from ContentManager. An empty guide ID puts the form in create mode and hides everything
 * but the title. Saving, deleting, leaving or picking another spinner entry ends the activity with
 * a result code and the guide ID as the extra "com.solrebex.guide_id". While the screen is open, a
 * local GUIDE_CHANGED broadcast for the current guide triggers the same refresh, and the two date
 * fields open picker dialogs, each bounded by the other field.
 */
package com.solrebex.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.StayHandlers;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.adapters.TravelerListAdapter;
import com.solrebex.components.LimitedRangeDatePickerDialog;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * @brief A single guide item contains a title of a guide, a description and the dates spent in the city
 *
 */
public class EditGuideActivity extends StayActivity implements TextView.OnEditorActionListener, OnItemSelectedListener, View.OnClickListener {

	/**
	 * Dialog IDs passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	public static final int CHANGE_OWNER_DIALOG = 100;
	public static final int PICK_FROM_DATE_DIALOG = 101;
	public static final int PICK_TO_DATE_DIALOG = 102;
	
	/**
	 * Result codes handed to setResult before finish, each sent with the guide ID extra.
	 */
	public static final int RESULT_GUIDE_DELETED = 1;
	public static final int RESULT_GUIDE_LEFT = 2;
	public static final int RESULT_GUIDE_SWITCHED = 3;
	public static final int RESULT_GUIDE_CREATE_NEW = 4;
	public static final int RESULT_CREATE_GUIDE_WITH_PLACE = 5;
	public static final int EDIT_GUIDE_ACTIVITY_CODE = 7400;

	/**
	 * A null or empty guide ID means create mode in updateView; onItemSelected sets it to null
	 * when the create-new entry is picked.
	 */
	String mGuideID = null;
	String mCityID = null;
	private BroadcastReceiver mBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;
	/**
	 * One pattern both parses the date fields and formats picked dates, so text written by
	 * onDateSet always parses back in the min/max and setDialogDate helpers.
	 */
	private final SimpleDateFormat mSimpleUSDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Set just before a new spinner adapter is attached, so the selection event that follows is
	 * not taken as the user's choice.
	 */
	private boolean ignoreOnItemSelected = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		ignoreOnItemSelected = true; // flag that helps avoid that the first item selection triggers a new guide.
		setContentView(R.layout.edit_guide_activity);
		
		// Intent extras win; the saved bundle only fills an ID the intent did not carry.
		mGuideID = getIntent().getStringExtra("com.solrebex.guide_id");
		mCityID = getIntent().getStringExtra("com.solrebex.city_id");
		
		// Restore instance state if one exists
		if(savedInstanceState != null) {
			if(mCityID == null)
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			if(mGuideID == null)
				mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
		}

		// The city may be missing from ContentManager, in which case the literal "city" stands in
		// for its name.
		CityModel city = ContentManager.getInstance().getCity(mCityID);
		ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.edit_guide_title, city != null ? city.getName() : "city").toString(), !DeviceUtils.isTablet(this));
		
		// The button is looked up with a null check because not every layout variant may contain
		// it.
		Button guideSaveOrLeaveButton = (Button)findViewById(R.id.guide_save_or_leave_button);
		if(guideSaveOrLeaveButton != null) {
			guideSaveOrLeaveButton.setOnClickListener(this);
		}

		// The spinner is filled before the form, and the receiver is registered last, so a
		// broadcast can only refresh views that are already populated.
		updateSpinner();
		updateView();
		registerReceiver();
		Utils.forceTileMode(findViewById(R.id.edit_guide_root)); //Always use tile image for background.
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_guide_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// The manager stays null if onCreate never reached registerReceiver, so unregistering is
		// skipped then.
		if(mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		Tracker.flush();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate only for IDs the relaunching intent does not supply.
		outState.putString("com.solrebex.city_id", mCityID);
		outState.putString("com.solrebex.guide_id", mGuideID);
	}

	private void registerReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.content.GUIDE_CHANGED");
		
		// do nothing if the broadcast is sent for a different guide
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The default "" keeps equals safe when the extra is absent. A null mGuideID
				// (create mode) never matches, so no refresh happens then.
				String id = Utils.getStringExtra(intent, "com.solrebex.content.ID", "");
				
				if(action != null && action.equals("com.solrebex.content.GUIDE_CHANGED") && id.equals(mGuideID)) {
					updateSpinner();
					updateView();
				}
			}
		};
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Rebuilds the spinner from the user's guides for the city, selects the current guide if
	 * listed and appends a create-new placeholder as the last entry.
	 */
	protected void updateSpinner() {
		TextView spinnerTitle = (TextView) findViewById(R.id.guide_spinner_title);
		if(spinnerTitle != null) {			
			CityModel city = ContentManager.getInstance().getCity(mCityID);
			spinnerTitle.setText(getString(R.string.edit_guide_spinner_title, city != null ? city.getName() : "city"));
		}
		
		Spinner spinner = (Spinner)findViewById(R.id.guide_spinner);
		if(spinner != null) {
			// The listener is detached while the adapter is swapped and reattached at the end,
			// with the ignore flag armed for the selection the new adapter causes.
			spinner.setOnItemSelectedListener(null);

			List<GuideModel> userGuides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
			ArrayAdapter<GuideModel> adapter = new ArrayAdapter<GuideModel>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// add all guides and remember the position of the current one (if there is one)
			int selectedPosition = -1;
			for(int i = 0; i < userGuides.size(); i++) {
				GuideModel guide = userGuides.get(i);
				String guideID = guide.getID();
				// Guides with a null or empty ID can never be preselected, even when mGuideID is
				// also empty.
				if(guideID != null && guideID.length() > 0 && guideID.equals(mGuideID)) {
					selectedPosition = i;
				}
				adapter.add(guide);
			}
			
			// add an entry without ID for creating a new guide
			GuideModel fakeGuide = new GuideModel();
			fakeGuide.setTitle(getString(R.string.edit_guide_create_new_guide));
			adapter.add(fakeGuide);

			ignoreOnItemSelected = true;
			spinner.setAdapter(adapter);
			// If the current guide is not in the list, the spinner keeps its default first entry.
			if(selectedPosition >= 0) {
				spinner.setSelection(selectedPosition);
			}
			spinner.setOnItemSelectedListener(this);
		}
	}

	/**
	 * Fills the form for an existing guide, or switches to create mode when there is no guide ID.
	 */
	protected void updateView() {
		if(mGuideID != null && mGuideID.length() > 0) {
			GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(mGuideID);
			// If no guide is found, the form is left as it is; a later GUIDE_CHANGED broadcast for
			// this ID calls updateView again.
			if(guide == null) {
				return;
			}

			EditText title = (EditText)findViewById(R.id.editGuideTitle);
			title.setText(guide.getTitle());
			
			EditText description = (EditText)findViewById(R.id.editGuideDescription);
			description.setText(guide.getDescription());
			description.setOnEditorActionListener(this);
			
			CheckBox checkbox = (CheckBox)findViewById(R.id.privateGuideCheckbox);
			// The checkbox means private, so it shows the inverse of the guide's public flag.
			checkbox.setChecked(!guide.getIsPublic());

			EditText from = (EditText)findViewById(R.id.editGuideFrom);
			from.setText(guide.getStartAt());
			// The field text is only changed through the picker dialog; each refresh replaces
			// these click listeners.
			from.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(PICK_FROM_DATE_DIALOG);
				}
			});
			
			EditText to = (EditText)findViewById(R.id.editGuideTo);
			to.setText(guide.getEndAt());
			to.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(PICK_TO_DATE_DIALOG);
				}
			});
			
			ListView listView = (ListView)findViewById(R.id.guideTravelersListView);
			
			List<UserModel> travelers = ContentManager.getInstance().getTravelers(mGuideID);
			TravelerListAdapter adapter = new TravelerListAdapter(this, android.R.layout.simple_list_item_1, guide.getOwnerID(), travelers, mCityID, null, null);
			listView.setAdapter(adapter);
			registerForContextMenu(listView);

			// The list is sized to fit every row: with 3 travelers and a 60px item height it
			// becomes 180px tall.
			if(travelers.size() > 0) {
		    	ViewGroup.LayoutParams layout = listView.getLayoutParams();
		    	if(layout != null) {
					layout.height = getResources().getDimensionPixelSize(R.dimen.travelerItemAdapterHeight) * travelers.size();
					listView.setLayoutParams(layout);		    		
		    	}

		    	// With exactly one traveler the heading switches to the singular text.
		    	if(travelers.size() == 1) {
					TextView guideTravelersText = ((TextView)findViewById(R.id.guideTravelersText));
					if(guideTravelersText != null) {
						guideTravelersText.setText(getString(R.string.edit_guide_traveler));
					}
		    	}
			}

			UserModel user = ContentManager.getInstance().getUser();
			// Ownership decides whether the destructive button reads delete or leave and whether
			// the owner can be changed; onDeleteOrLeaveButtonClick repeats the same test.
			boolean userOwnsGuide = (user != null && user.getID().equals(guide.getOwnerID()));
			
			TextView deleteTitle = (TextView)findViewById(R.id.guideDeleteText);
			if(deleteTitle != null) {
				deleteTitle.setText(userOwnsGuide ? R.string.edit_guide_delete_title : R.string.edit_guide_leave_title);
			}

			Button deleteButton = (Button)findViewById(R.id.guideDeleteOrLeaveButton);
			if(deleteButton != null) {
				deleteButton.setText(userOwnsGuide ? R.string.edit_guide_delete_button : R.string.edit_guide_leave_button);
			}

			View changeButton = findViewById(R.id.guideChangeOwnerButton);
			if(changeButton != null) {
				changeButton.setEnabled(userOwnsGuide);
			}
			
			Button guideSaveOrLeaveButton = (Button)findViewById(R.id.guide_save_or_leave_button);
			if(guideSaveOrLeaveButton != null) {
				// The in-layout save button is shown only on tablets; elsewhere saving goes
				// through the options menu.
				guideSaveOrLeaveButton.setVisibility(DeviceUtils.isTablet(this) ? View.VISIBLE : View.GONE);
			}
		} else {
			// Create mode: logs the event, prefills a default title and hides every field that
			// needs an existing guide.
			TrackingData trackingData = new TrackingData("CreateNewGuide");
			trackingData.setView("GuideListView");
			trackingData.setCityID(mCityID);
			Tracker.track(trackingData);

			UserModel user = ContentManager.getInstance().getUser();
			CityModel city = ContentManager.getInstance().getCity(mCityID);

			EditText title = (EditText)findViewById(R.id.editGuideTitle);
			String guideName = Utils.defaultGuideName(city, user);
			title.setText(guideName);
			// The Done action on the title goes to onEditorAction, which calls onSaveClicked.
			title.setImeOptions(EditorInfo.IME_ACTION_DONE);
			title.setOnEditorActionListener(this);
			
			if (getSupportActionBar() != null){
				getSupportActionBar().setTitle(R.string.edit_guide_new_guide);
			}
			
			findViewById(R.id.editGuidePeriode).setVisibility(View.GONE);
			findViewById(R.id.editGuideDescription).setVisibility(View.GONE);
			findViewById(R.id.privateGuideLayout).setVisibility(View.GONE);
			findViewById(R.id.privateGuideExplanationText).setVisibility(View.GONE);
			findViewById(R.id.guideTravelersDivider).setVisibility(View.GONE);
			findViewById(R.id.guideTravelersListView).setVisibility(View.GONE);
			findViewById(R.id.guideTravelersButtonLayout).setVisibility(View.GONE);
			findViewById(R.id.guideDeleteDivider).setVisibility(View.GONE);
			findViewById(R.id.guideDeleteOrLeaveButton).setVisibility(View.GONE);
			findViewById(R.id.guide_save_or_leave_button).setVisibility(View.GONE);
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Only the save item is handled here; other items fall through to the base class.
		switch (item.getItemId()) {
		case R.id.save:
			onSaveClicked();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Needs both IDs to be non-empty. It sends the raw field texts, including the yyyy-MM-dd date
	 * strings, to ContentManager and returns RESULT_OK with the guide ID; otherwise it shows a
	 * toast and stays open.
	 */
	public void onSaveClicked() {
		if(mCityID != null && mCityID.length() > 0 &&
				mGuideID != null && mGuideID.length() > 0) {
			EditText title = (EditText)findViewById(R.id.editGuideTitle);
			EditText description = (EditText)findViewById(R.id.editGuideDescription);
			CheckBox checkbox = (CheckBox)findViewById(R.id.privateGuideCheckbox);
			EditText from = (EditText)findViewById(R.id.editGuideFrom);
			EditText to = (EditText)findViewById(R.id.editGuideTo);
			ContentManager.getInstance().updateUserGuide(mCityID, mGuideID,
					title.getText().toString(),
					description.getText().toString(),
					checkbox.isChecked(),
					from.getText().toString(),
					to.getText().toString(),
					null, null);

			Intent intent = new Intent();
			intent.putExtra("com.solrebex.guide_id", mGuideID);
			setResult(Activity.RESULT_OK, intent);
			
			finish();
		} else {
			Toast.makeText(this, "Save failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The owner deletes the guide and anyone else removes themselves as a traveler. If the guide
	 * or user cannot be found, the result stays RESULT_CANCELED, a toast is shown and the activity
	 * stays open.
	 */
	public void onDeleteOrLeaveButtonClick(View v) {
		int result = Activity.RESULT_CANCELED;
		if(mGuideID != null && mGuideID.length() > 0) {
			GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(mGuideID);
			UserModel user = ContentManager.getInstance().getUser();
			if(guide != null && user != null) {
				boolean userOwnsGuide = user.getID().equals(guide.getOwnerID());
				if(userOwnsGuide) {
					result = RESULT_GUIDE_DELETED;
					ContentManager.getInstance().removeUserGuide(mCityID, mGuideID);					
				} else {
					result = RESULT_GUIDE_LEFT;
					removeTraveler(user.getID());
				}
			}
		}
		
		if(result != Activity.RESULT_CANCELED) {
			Intent intent = new Intent();
			intent.putExtra("com.solrebex.guide_id", mGuideID);
			setResult(result, intent);
			finish();
		} else {
			Toast.makeText(this, "Failed to leave or delete guide", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onAddTravelerButtonClick(View v) {
		StayHandlers.onInviteStayUserClicked(this, mCityID, mGuideID);
	}
	
	public void onDeletedPlacesButtonClick(View v) {
		StayHandlers.onDeletedPlacesClicked(this, mCityID, mGuideID);
	}
	
	/**
	 * The owner dialog opens only if the current user owns the guide and it has at least two
	 * travelers. With no travelers, or no guide or user found, nothing happens and no message is
	 * shown.
	 */
	public void onChangeOwnerButtonClick(View v) {
		List<UserModel> travelers = ContentManager.getInstance().getTravelers(mGuideID);
		GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(mGuideID);
		UserModel user = ContentManager.getInstance().getUser();
		if(travelers.size() > 0 && guide != null && user != null) {
			if(user.getID().equals(guide.getOwnerID())) {
				if(travelers.size() > 1) {
					showDialog(CHANGE_OWNER_DIALOG);
				} else if(travelers.size() == 1) {
					Toast.makeText(this, "This guide only has one traveler", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Only the current owner can change to a new owner", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The removal menu is offered only for rows whose user is not the guide's owner, so the owner
	 * cannot be removed this way.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if(v.getId() == R.id.guideTravelersListView) {
			GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(mGuideID);

			ListView listView = (ListView)v;
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
			if(listView != null && info != null && guide != null) {
				UserModel user = (UserModel)listView.getItemAtPosition(info.position);
				if(user != null && !user.getID().equals(guide.getOwnerID())) {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.user_guides_menu, menu);
				}
			}
		}
	}
	
	/**
	 * Removes the long-pressed traveler. The item is reported as handled even when no user is
	 * found at that position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.remove_item:
			if(info != null) {
				ListView listView = (ListView)findViewById(R.id.guideTravelersListView);
				UserModel user = (UserModel)listView.getItemAtPosition(info.position);
				if(user != null) {
					removeTraveler(user.getID());
				}
			}
			result = true;
			break;
		}
		return result;
	}

	/**
	 * The current user is passed as the one making the removal, then the guide details are fetched
	 * again.
	 */
	protected void removeTraveler(String travelerID) {
		UserModel user = ContentManager.getInstance().getUser();
		if(user != null) {
			ContentManager.getInstance().removeTravelerFromGuide(mCityID, mGuideID, user.getID(), travelerID);
	        ContentManager.getInstance().fetchGuideDetails(mCityID, mGuideID, false, false);
		}
	}
	
	/**
	 * Returns null when the to field does not parse, for example when it is empty; the picker then
	 * receives a null max date.
	 */
	private Calendar getMaxDateForFromDatePicker() {
		// parse to.getText as a date and save it in the calendar
		// the calendar will be used for the fromDatePickerDialog max
		EditText to = (EditText)findViewById(R.id.editGuideTo);
		try {
			Date toDate = mSimpleUSDateFormat.parse(to.getText().toString());
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(toDate);
			return cal;
		} catch (ParseException e) {
			// ignore
		}
		return null;
	}
	/**
	 * Mirror of the max-date helper: the parsed from field becomes the lower bound of the to
	 * picker, or null if it does not parse.
	 */
	private Calendar getMinDateForToDatePicker() {
		// parse fromDate.getText as a date and save it in the calendar
		// the calendar will be used for the toDatePickerDialog min
		EditText from = (EditText)findViewById(R.id.editGuideFrom);
		try {
			Date fromDate = mSimpleUSDateFormat.parse(from.getText().toString());
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(fromDate);
			return cal;
		} catch (ParseException e) {
			// ignore
		}
		return null;
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case CHANGE_OWNER_DIALOG:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Set owner");
	    	
	    	// This adapter gets no owner ID, unlike the one in the form's traveler list.
	    	TravelerListAdapter adapter = new TravelerListAdapter(this, 0, null, ContentManager.getInstance().getTravelers(mGuideID), mCityID, null, null);
	    	builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int item) {
	    	    	// Travelers are read again at click time and the index is checked, since the
	    	    	// list may have changed after the dialog was built.
	    	    	List<UserModel> travelers = ContentManager.getInstance().getTravelers(mGuideID);
	    	    	if(item < travelers.size()) {
	    	    		UserModel traveler = travelers.get(item);
	    	    		changeOwner(traveler.getID());
	    	    	}
	    	    }
	    	});
	    	dialog = builder.create();
	    	break;
	    case PICK_FROM_DATE_DIALOG:
	    case PICK_TO_DATE_DIALOG:
	    	// A final copy lets the date callback below tell which field it should write.
	    	final int dialogID = id;
	    	// The date shown at creation is replaced by setDialogDate in onPrepareDialog before
	    	// the dialog appears.
	    	LimitedRangeDatePickerDialog datePicker = new LimitedRangeDatePickerDialog(this,
	    			// onDateSet callback
	    	        new DatePickerDialog.OnDateSetListener() {
	    	            @Override
	    	            public void onDateSet(DatePicker view, int year, 
	    	                                  int monthOfYear, int dayOfMonth) {
	    	            	EditText from = (EditText)findViewById(R.id.editGuideFrom);
	    	            	EditText to = (EditText)findViewById(R.id.editGuideTo);
	    	            	// The month is zero-based on both sides: year 2013, month 4, day 9 is
	    	            	// formatted as "2013-05-09".
	    	            	GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
	    	    			String dateString = mSimpleUSDateFormat.format(calendar.getTime());
    	    				if(dialogID == PICK_FROM_DATE_DIALOG) {
    	    					from.setText(dateString);
		    	    		} else if(dialogID == PICK_TO_DATE_DIALOG) {
		    	    			to.setText(dateString);
		    	    		}
	    	            }
	    	        }, 
	    	        // year, month and day to show
	    	        2012, 0, 1, 
	    	        // min and max date, set below and again in onPrepareDialog
	    	        null, null
	    	    );
	    	datePicker.setMessage("Pick a date");
	    	// The bound is set here too, though onPrepareDialog sets it again on each showing.
	    	if(dialogID == PICK_TO_DATE_DIALOG) {
	    		datePicker.setMinDate(getMinDateForToDatePicker());
	    	} else if(dialogID == PICK_FROM_DATE_DIALOG) {
	    		datePicker.setMaxDate(getMaxDateForFromDatePicker());
	    	}
	    	dialog = datePicker;
	    	break;
	    }
	    return dialog;
	}
	
	@Override
    protected void onPrepareDialog (int id, Dialog dialog) {
    	switch(id) {
    	case PICK_FROM_DATE_DIALOG:
    		EditText from = (EditText)findViewById(R.id.editGuideFrom);
    		setDialogDate((DatePickerDialog)dialog, from.getText().toString());
    		((LimitedRangeDatePickerDialog)dialog).setMaxDate(getMaxDateForFromDatePicker());
    		break;
    	case PICK_TO_DATE_DIALOG:
    		EditText to = (EditText)findViewById(R.id.editGuideTo);
    		setDialogDate((DatePickerDialog)dialog, to.getText().toString());
    		((LimitedRangeDatePickerDialog)dialog).setMinDate(getMinDateForToDatePicker());
    		break;
    	}
    }
	
	/**
	 * Converts yyyy-MM-dd text into picker values. The Date getters count years from 1900 and
	 * months from zero, so "2013-05-09" gives 2013, 4, 9. Text that does not parse, such as an
	 * empty field, falls back to today.
	 */
	private void setDialogDate(DatePickerDialog dateDialog, String dateString) {
		try {
			Date date = mSimpleUSDateFormat.parse(dateString);
    		int year = date.getYear() + 1900;
    		int month = date.getMonth();
    		int day = date.getDate();
    		dateDialog.updateDate(year, month, day);
		} catch (ParseException e) {
			// Set to now date
			Calendar calendar = Calendar.getInstance();
    		int day = calendar.get(Calendar.DAY_OF_MONTH);
    		int month = calendar.get(Calendar.MONTH);
    		int year = calendar.get(Calendar.YEAR);
    		dateDialog.updateDate(year, month, day);
		}
	}
	
	/**
	 * The current user is passed as the one making the change; nothing is sent if there is no user
	 * or the new owner ID is null.
	 */
	protected void changeOwner(String ownerID) {
		UserModel user = ContentManager.getInstance().getUser();
		if(user != null && ownerID != null) {
			ContentManager.getInstance().changeGuideOwner(mCityID, mGuideID, user.getID(), ownerID);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// Done on either the title or the description saves the guide; other actions are left to
		// the default handling.
		if((v.getId() == R.id.editGuideTitle || v.getId() == R.id.editGuideDescription) && 
				actionId == EditorInfo.IME_ACTION_DONE) {
			onSaveClicked();
			result = true;
		}
		return result;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Consumes the automatic selection armed by each new adapter in updateSpinner. Every other
		// selection is treated as the user's choice.
		if(ignoreOnItemSelected) {
			ignoreOnItemSelected = false;
			return;
		}
		
		// Picking the placeholder gives a null ID, which sends RESULT_GUIDE_CREATE_NEW; a real
		// guide is tracked and sends RESULT_GUIDE_SWITCHED.
		GuideModel guide = (GuideModel) parent.getItemAtPosition(position);
		String guideID = guide.getID();
		if(guideID == null || guideID.length() == 0) {
			guideID = null;
		} else {
			TrackingData trackingData = new TrackingData("SelectGuide");
			trackingData.setView("GuideListView");
			trackingData.setCityID(mCityID);
			trackingData.setGuideID(guideID);
			Tracker.track(trackingData);
		}

		mGuideID = guideID;
		Intent intent = new Intent();
		intent.putExtra("com.solrebex.guide_id", mGuideID);
		// In both cases the activity finishes, so the caller decides what to open next.
		setResult(mGuideID == null ? RESULT_GUIDE_CREATE_NEW : RESULT_GUIDE_SWITCHED, intent);
		finish();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}

	/**
	 * Only the save button is routed through this listener.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.guide_save_or_leave_button:
				onSaveClicked();
				break;
			default:
				break;
		}
	}
}
