/*
 * Base for settings screens, whose disableWhenOffline enables a view only while ContentManager
 * reports sync as enabled.
 */
package com.solrebex.activities;

import android.view.View;

import com.solrebex.content.ContentManager;

abstract public class SettingsActivity extends StayFragmentActivity implements View.OnClickListener {
	
	protected void disableWhenOffline(View v) {
		if (v != null) {
			boolean syncEnabled = ContentManager.getInstance().isSyncEnabled(null, true);
			v.setEnabled(syncEnabled);
		}
	}
}
