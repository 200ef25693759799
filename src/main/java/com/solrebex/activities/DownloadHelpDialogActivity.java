/*
 * Builds a dialog from two intent extras: the dialog kind picks the layout, and the city ID picks
 * the city whose name fills the help text. The city ID also survives recreation through the
 * saved-state bundle. onCreate wires the buttons to onClick, which closes the activity, and
 * onSaveInstanceState writes the ID under the same key onCreate reads.
 */
package com.solrebex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;

/**
 * Shows either the download-failed or download-help dialog, picked by the "com.solrebex.dialog_id"
 * extra. Every button only closes it.
 */
public class DownloadHelpDialogActivity extends StayDialogActivity implements OnClickListener {
   
    public static final int DOWNLOAD_FAILED_DIALOG = 121;
    public static final int DOWNLOAD_SUCCESS_DIALOG = 122;

    private int mDialog;
    
    private String mCityID = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mCityID = getIntent().getStringExtra("com.solrebex.city_id");
        // A missing dialog kind falls back to the help layout, so an intent carrying only a city
        // ID shows the help dialog.
        mDialog = getIntent().getIntExtra("com.solrebex.dialog_id", DOWNLOAD_SUCCESS_DIALOG);
        
        // The saved ID is used only when the intent has none, so an ID from the intent always
        // wins.
        if (savedInstanceState != null && mCityID == null) {
            mCityID = savedInstanceState.getString("com.solrebex.city_id");
        }
        
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        switch (mDialog) {
            
            case DOWNLOAD_FAILED_DIALOG:
                setContentView(R.layout.download_failed_dialog);
                View view = findViewById(R.id.ok_button);
                if (view != null) view.setOnClickListener(this);
                break;
            case DOWNLOAD_SUCCESS_DIALOG:
                setContentView(R.layout.download_help_dialog);
                
                View button1 = findViewById(R.id.close_button);
                View button2 = findViewById(R.id.ok_button);
                
                TextView mainText = (TextView)findViewById(R.id.prompt_text);
                
                if (button1 != null) button1.setOnClickListener(this);
                if (button2 != null) button2.setOnClickListener(this);
                
                // Only the help layout looks up the city; the failed dialog needs none.
                CityModel city = ContentManager.getInstance().getCity(mCityID);
                
                // An unknown city closes the dialog at once instead of showing text without a
                // name.
                if (city != null) {
                    // If the city is available offline, the text says the download is complete;
                    // otherwise it prompts for the download. Either way, the city name fills the
                    // string's format argument.
                    if (mainText != null)
                        mainText.setText(getString(ContentManager.getInstance().isCityAvailableOffline(mCityID)
                                ? R.string.download_complete_dialog_main_text
                                : R.string.download_prompt_text, 
                                city.getName()));
                }
                else finish();
                
                break;

            default:
                // Any other dialog kind closes the activity without showing content.
                finish();
        }
        Utils.forceTileMode(findViewById(R.id.layout_root));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
            case R.id.ok_button:
                finish();
                break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This keeps the city findable when the activity is recreated and its intent lacks the ID.
        outState.putString("com.solrebex.city_id", mCityID);
    }
}
