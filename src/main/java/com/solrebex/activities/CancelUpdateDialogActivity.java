/*
 * Dialog that asks whether to keep or cancel an in-progress update for one city. Both buttons
 * close the dialog, but only the cancel button first asks ContentManager to cancel the download
 * for the city ID taken from the launching intent.
 */
package com.solrebex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;

public class CancelUpdateDialogActivity extends StayDialogActivity implements View.OnClickListener {
	
	private String mCityID;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cancelupdate_dialog);
		// This is null when the launcher omitted the extra, and it is handed unchanged to
		// cancelDownload.
		mCityID = getIntent().getStringExtra("com.solrebex.city_id");
		this.findViewById(R.id.continue_update).setOnClickListener(this);
		this.findViewById(R.id.cancel_update).setOnClickListener(this);

		View dialog = this.findViewById(R.id.layout_root);
		Utils.forceTileMode(dialog);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case (R.id.continue_update):
				finish();
				break;
			case (R.id.cancel_update):
				ContentManager.getInstance().cancelDownload(mCityID);
				finish();
				break;
			default:
				break;
			}
	}
}
