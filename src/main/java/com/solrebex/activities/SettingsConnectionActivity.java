/*
 * Shows the 3G sync checkbox with its disclaimer and a button that deletes offline content,
 * reading and writing both through ContentManager. The checkbox and disclaimer are set from stored
 * state on create and after each click. The delete button is enabled only while sync is enabled,
 * checked again on every resume, and deletion runs only from the confirmation dialog's positive
 * button.
 */
package com.solrebex.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.tracking.Tracker;

public class SettingsConnectionActivity extends SettingsActivity {

	protected void update3GButton() {
		// Checkbox and disclaimer both come from the stored setting, so the screen opens matching
		// ContentManager.
		boolean checked = ContentManager.getInstance().isSyncOver3GEnabled();
		CheckBox box = (CheckBox)findViewById(R.id.settings_3g_sync_checkbox);
		if (box != null) {
			box.setChecked(checked);
		}
		
		TextView textView = (TextView)findViewById(R.id.settings_3g_sync_disclaimer);
		if (textView != null) {
			String str = checked ? getString(R.string.settings_sync_disclaimer_sync_allowed) : 
								   getString(R.string.settings_sync_disclaimer_sync_not_allowed);
			textView.setText(str);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.settings_connection_activity);
		ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.settings_connection_title), true);

		int[] ids = {R.id.settings_3g_sync_checkbox,
					 R.id.settings_offline_delete_button};
		Utils.registerOnClickListeners(ids, this, this);
		
		update3GButton();
		Utils.forceTileMode(findViewById(R.id.settings_connection_activity_root));
	}
	
	@Override
	protected void onDestroy() {
		
		Tracker.flush();
		
		super.onDestroy();
	}
	
	public void onResume() {
		View view = findViewById(R.id.settings_offline_delete_button);
		// This is checked on every resume, so the delete button follows sync state changes made
		// while the screen was in the background.
		disableWhenOffline(view);
		
		super.onResume();
	}
	
	private void on3GButtonClick(View v) {
		CheckBox box = (CheckBox)v;
		if (box != null) {
			ContentManager.getInstance().setSyncOver3GEnabled(box.isChecked());
		}
		
		// The disclaimer uses the value read back from ContentManager rather than the checkbox, so
		// it shows what was stored.
		boolean syncOver3G = ContentManager.getInstance().isSyncOver3GEnabled();
		TextView textView = (TextView)findViewById(R.id.settings_3g_sync_disclaimer);
		if (textView != null) {
			String str = syncOver3G ? getString(R.string.settings_sync_disclaimer_sync_allowed) : 
								   	  getString(R.string.settings_sync_disclaimer_sync_not_allowed);
			textView.setText(str);
		}
	}
	
	private void deleteAllOffline() {
		ContentManager.getInstance().dropOffline();
	}
	
	protected void showConfirmDeleteOffline() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getResources().getString(R.string.offline_delete_title));
    	builder.setMessage(getResources().getString(R.string.offline_delete_message));
    	builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			deleteAllOffline();
    		}
    	});
    	builder.setNegativeButton(R.string.dialog_button_cancel, null);
    	AlertDialog dialog = builder.create();
		dialog.show();
		
		// An AlertDialog's buttons exist only after show(), so the positive button is styled here;
		// the negative button has no listener and only dismisses.
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (button != null) {
			button.setBackgroundColor(Color.RED);
			button.setTextColor(Color.WHITE);
			button.setTypeface(null, Typeface.BOLD);
		}
    }
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings_3g_sync_checkbox:
				on3GButtonClick(v);
				break;
			case R.id.settings_offline_delete_button:
				showConfirmDeleteOffline();
				break;
		}
	}
}
