/*
 * Shows the signed-in user's profile in editable fields and saves it through ContentManager.
 * onCreate fills the fields from the cached user, registers a local broadcast receiver and then
 * asks ContentManager to fetch the user again; when the USER_CHANGED or USER_FAILED broadcast
 * arrives, updateView refills every field. The birth year and the home country are chosen in
 * dialogs rather than typed, and mCountryCode carries the chosen country's code between
 * updateView, the country picker and onSaveClicked. Save is offered only while sync is enabled,
 * and it sends all fields in one updateUser call before closing with RESULT_OK.
 */
package com.solrebex.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.solrebex.NotificationFrequency;
import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.countrypicker.Country;
import com.solrebex.countrypicker.CountryPicker;
import com.solrebex.countrypicker.CountryPickerListener;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SettingsUserActivity extends SettingsActivity {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	public static final int BIRTH_YEAR_DIALOG = 102;
	/**
	 * Span of the birth-year picker in years: it runs from the current year minus 100 up to the
	 * current year.
	 */
	public static final int MAX_VALUES_IN_ALERT_DIALOG = 100;
	/**
	 * The birth-year picker starts this many years before the current year when the field holds no
	 * readable year.
	 */
	public static final int MIN_YEAR_DIFFERENCE = 7;

	/**
	 * Country code, not the displayed name; onSaveClicked sends this value, so it stays null
	 * unless updateView resolved the user's country or the picker set one.
	 */
	private String mCountryCode;
	private GregorianCalendar mMaxDate;
	private BroadcastReceiver mBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;
	private final SimpleDateFormat mSimpleUSDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Zero means not yet read; onCreateDialog reads the calendar year once and keeps it.
	 */
	private int mCurrentYear = 0;
	
	/**
	 * Syncs the checkbox with the stored unit preference; updateView calls it so the box stays
	 * right after each user refresh.
	 */
	protected void updateUseImperialUnitsButton() {
		boolean isUsingImperialUnits = ContentManager.getInstance().isUsingImperialUnits();
		
		CheckBox checkboxUseImperialUnits = (CheckBox) findViewById(R.id.settings_use_imperial_units_checkbox);
		if (checkboxUseImperialUnits != null) {
			checkboxUseImperialUnits.setChecked(isUsingImperialUnits);
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before updateView and forceTileMode look up views by id.
        setContentView(R.layout.settings_user_activity);
        
        mMaxDate = new GregorianCalendar();

        ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.settings_user_title), true);

        Utils.registerOnClickListeners(new int[]{R.id.settings_use_imperial_units_checkbox,
                R.id.birth_year, R.id.home_country }, this, this);

        // Fills the fields from whatever user ContentManager already holds, so the screen is not
        // empty while the fetch below runs.
        updateView();
        // Registered before the fetch so that the USER_CHANGED or USER_FAILED broadcast it
        // triggers is not missed.
        registerReceiver();

        Utils.forceTileMode(findViewById(R.id.settings_user_activity_root));

        ContentManager.getInstance().fetchCurrentUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_user_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Runs again whenever updateView calls invalidateOptionsMenu, so Save appears or hides as sync
     * becomes available or unavailable.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// online or connected - save is possible!
    	boolean online = ContentManager.getInstance().isSyncEnabled(null, true);

    	MenuItem save = menu.findItem(R.id.save);
    	if (save != null) {
    		save.setVisible(online);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both actions lead to the same updateView, so a failed update also redraws the fields from
     * the cached user; setText there replaces anything typed but not yet saved.
     */
    private void registerReceiver() {
		// Receive local broadcasts when the user info changed or failed to update
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.content.USER_CHANGED");
		filter.addAction("com.solrebex.content.USER_FAILED");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.solrebex.content.USER_CHANGED".equals(action) || "com.solrebex.content.USER_FAILED".equals(action)) {
					// update view
					updateView();
				} 
			}
		};

		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver and manager are kept in fields so onDestroy can unregister the same
		// instance.
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }
    
	/**
	 * Builds a new adapter on every call with three choices whose ids are 0, 1 and 24; the spinner
	 * shows each entry's toString.
	 */
	private ArrayAdapter<NotificationFrequency> getNotificationFrequencyAdapter() {
		List<NotificationFrequency> frequencies = new ArrayList<NotificationFrequency> ();
		frequencies.add(new NotificationFrequency(0));   
		frequencies.add(new NotificationFrequency(1));
		frequencies.add(new NotificationFrequency(24));
		return new ArrayAdapter<NotificationFrequency> (this, android.R.layout.simple_spinner_item, frequencies);
	}
    
    @Override
    protected void onDestroy() {
		// Null when onCreate did not reach registerReceiver, in which case there is nothing to
		// unregister.
		if(mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
		Tracker.flush();
        super.onDestroy();
    }

    
    /**
     * Does nothing beyond the menu and checkbox when no user is cached; each view is filled only
     * if the layout has it, and each is then passed to disableWhenOffline.
     */
    protected void updateView() {
    	invalidateOptionsMenu();
    	updateUseImperialUnitsButton();
    	
    	UserModel user = ContentManager.getInstance().getUser();
    	if (user != null) {
    		EditText firstNameEdit = (EditText) findViewById(R.id.first_name);
    		if (firstNameEdit != null) {
    			firstNameEdit.setText(user.getFirstName());
    			disableWhenOffline(firstNameEdit);
    		}
    		EditText lastNameEdit = (EditText)findViewById(R.id.last_name);
    		if (lastNameEdit != null) {
    			lastNameEdit.setText(user.getLastName());
    			disableWhenOffline(lastNameEdit);
    		}
    		EditText emailEdit = (EditText) findViewById(R.id.email);
    		if (emailEdit != null) {
    			emailEdit.setText(user.getEmail());
    			disableWhenOffline(emailEdit);
    		}

    		EditText birthYearEdit = (EditText) findViewById(R.id.birth_year);
    		if (birthYearEdit != null) {
    			birthYearEdit.setText(user.getBirthYear());
    			disableWhenOffline(birthYearEdit);
    		}
    		
    		EditText cityEdit =  (EditText) findViewById(R.id.home_city);
    		if (cityEdit != null) {
    			cityEdit.setText(user.getCity());
    			disableWhenOffline(cityEdit);
    		}
    		
    		EditText countryEdit =  (EditText) findViewById(R.id.home_country);
    		if (countryEdit != null) {
    			String countryCode = user.getCountry();
        		Country country = Utils.getCountry(countryCode, this);
        		// An unknown code leaves both the field and mCountryCode unchanged, so a previous
        		// picker choice survives.
        		if (country != null) {
        			countryEdit.setText(country.getName());
        			mCountryCode = countryCode;
        		}
    			disableWhenOffline(countryEdit);
    		}
    		
    		Spinner notificationFrequencySpinner = (Spinner) findViewById(R.id.notification_frequency);
    		if (notificationFrequencySpinner != null) {
				ArrayAdapter<NotificationFrequency> spinnerAdapter = getNotificationFrequencyAdapter();
				spinnerAdapter.setDropDownViewResource(R.layout.simple_dropdown_item_1line_custom);
				notificationFrequencySpinner.setAdapter(spinnerAdapter);
				// A selection writes the id straight into the cached user model; the server only
				// learns it when Save sends the spinner's value.
				notificationFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					/** REMEMBER CHOICE! */
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
						// remember selection
						NotificationFrequency frequency = (NotificationFrequency)adapterView.getItemAtPosition(position);
			    		UserModel user = ContentManager.getInstance().getUser();
			    		if (user != null && frequency != null) {
			    			user.setNotificationFrequency(frequency.getId());
			    		}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						// do nothing
					}
				});
    			// ArrayAdapter.getPosition compares with equals, so finding the stored frequency
    			// depends on how NotificationFrequency defines equality; no match gives -1.
    			int index = spinnerAdapter.getPosition(new NotificationFrequency(user.getNotificationFrequency()));
				notificationFrequencySpinner.setSelection(index);
				disableWhenOffline(notificationFrequencySpinner);
    		}
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.save:
        	onSaveClicked();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Reads each field as text, leaving null for any view the layout lacks; the frequency stays -1
     * when there is no spinner or no selection.
     */
    public void onSaveClicked() {
		String firstName = null;
		String lastName = null;
		String email = null;   
		String birthYear = null;
		String city = null;
		String country = mCountryCode; // country code not full name!
		
		
		int notificationFrequency = -1;
    	
		EditText firstNameEdit = (EditText) findViewById(R.id.first_name);
		if (firstNameEdit != null) {
			firstName = firstNameEdit.getText().toString();
		}
		
		EditText lastNameEdit = (EditText)findViewById(R.id.last_name);
		if (lastNameEdit != null) {
			lastName = lastNameEdit.getText().toString();
		}
		
		EditText emailEdit = (EditText) findViewById(R.id.email);
		if (emailEdit != null) {
			email = emailEdit.getText().toString();
		}

		EditText birthYearEdit = (EditText) findViewById(R.id.birth_year);
		if (birthYearEdit != null) {
			birthYear = birthYearEdit.getText().toString();
		}
		
		EditText cityEdit =  (EditText) findViewById(R.id.home_city);
		if (cityEdit != null) {
			city = cityEdit.getText().toString();
		}
		

		Spinner notificationFrequencySpinner = (Spinner) findViewById(R.id.notification_frequency);
		if (notificationFrequencySpinner != null) {
			NotificationFrequency frequency = (NotificationFrequency)notificationFrequencySpinner.getSelectedItem();
			if (frequency != null) {
				notificationFrequency = frequency.getId();
			}
		}		
		
		// The activity finishes with RESULT_OK right after this call and does not wait for the
		// update to succeed.
		ContentManager.getInstance().updateUser(firstName, lastName, email, birthYear, city, country, 
				notificationFrequency);
		
		// return to calling context
		setResult(RESULT_OK);
		finish();
    }

    private void onUseImperialUnitsButtonClick(View v) {
    	CheckBox checkboxUseImperialUnits = (CheckBox)v;
    	ContentManager.getInstance().setUseImperialUnits(checkboxUseImperialUnits.isChecked());
    }
    
	/**
	 * Clicks reach here through the listeners registered in onCreate; any other view id is
	 * ignored.
	 */
	@Override
    public void onClick(View v) {
		switch(v.getId()) {
			case R.id.birth_year :
				// Uses the legacy managed-dialog mechanism, which calls onCreateDialog the first
				// time this id is shown.
				showDialog(SettingsUserActivity.BIRTH_YEAR_DIALOG);
			break;
            case R.id.settings_use_imperial_units_checkbox :
                onUseImperialUnitsButtonClick(v);
                break;
			case R.id.home_country :
				// The listener fills in the visible name and remembers the code for saving; the
				// picker is dismissed only after a country is chosen.
				final CountryPicker picker = CountryPicker.newInstance(getString(R.string.select_country));
				picker.setListener(new CountryPickerListener(){

					@Override
					public void onSelectCountry(String name, String code) {
						EditText countryEdit = (EditText)findViewById(R.id.home_country);
						countryEdit.setText(name);
						mCountryCode = code;
						picker.dismiss();
					}
				});
				picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
			    break;
		}
	}	
	
	/**
	 * Builds the birth-year dialog; any other id yields null. For a current year Y, the picker
	 * spans Y-100 to Y and starts at the year in the field, or at Y-7 when that field is empty or
	 * not a number.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID) {
        final AlertDialog dialog;
		
		switch(dialogID) {
			case BIRTH_YEAR_DIALOG :
				if (mCurrentYear <= 0) {
					mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
				}
				
				/* Set initial year */
				int birthYear = mCurrentYear - MIN_YEAR_DIFFERENCE;
				EditText birthYearInput = (EditText) findViewById(R.id.birth_year);
			    if(birthYearInput!=null) {
			    	String currentSetBirthYear = birthYearInput.getText().toString();
			    	if(currentSetBirthYear!=null && currentSetBirthYear.trim().length()>0) {
			    		try {
			    			birthYear = Integer.parseInt(currentSetBirthYear.trim());
			    		}catch (NumberFormatException e) {
			    			// Text such as "abc" fails to parse and falls back to the default
			    			// year.
			    			birthYear = mCurrentYear - MIN_YEAR_DIFFERENCE;
			    		}
			    	}
			    }					
				
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsUserActivity.this); 
				alert.setTitle(getResources().getString(R.string.select_birth_year));

				final NumberPicker numberPicker = new NumberPicker(SettingsUserActivity.this);
				numberPicker.setMinValue(mCurrentYear - MAX_VALUES_IN_ALERT_DIALOG);
				numberPicker.setMaxValue(mCurrentYear);
				// Without wrapping, NumberPicker keeps a value outside the range at the nearest
				// bound, so a stored year older than the range opens at the oldest allowed year.
				numberPicker.setWrapSelectorWheel(false);
		        numberPicker.setValue(birthYear);
		        
				// OK only writes into the field; the year is sent to the server when the user
				// presses Save.
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					EditText birthYearInput = (EditText) findViewById(R.id.birth_year);
				    if(birthYearInput != null) {
				    	// update view immediately
				    	birthYearInput.setText(String.valueOf(numberPicker.getValue()));
				    }
		           }  
		        });  

				alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
				    	// cancelled.
		           }  
		        });  
				
				alert.setView(numberPicker);
				dialog = alert.create();
				break;
			default :
				dialog = null;
				break;
		}
		
	    return dialog;
	}	
	
}
