/*
 * Asks whether to download a city's content. The prompt names the city from the
 * "com.solrebex.city_id" extra, and the two buttons report the choice to the calling activity
 * through the activity result.
 */
package com.solrebex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;

public class DownloadPromptDialogActivity extends StayActivity implements OnClickListener  {
    
    public static final int DOWNLOAD_PROMPT_DIALOG_ACTIVITY_CODE = 6543;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_prompt_dialog);
        
        String cityID = getIntent().getStringExtra("com.solrebex.city_id");
        
        View downloadBtn = findViewById(R.id.downloadButton);
        if(downloadBtn != null){
            downloadBtn.setOnClickListener(this);
        }
        
        View laterButton = findViewById(R.id.later_button);
        if(laterButton != null){
            laterButton.setOnClickListener(this);
        }
        
        // If no city is found, the prompt text from the layout stays unchanged.
        CityModel city = ContentManager.getInstance().getCity(cityID);
        
        if (city != null) {
            
            TextView textView = (TextView) findViewById(R.id.prompt_text);
            if (textView != null) {
                textView.setText(getResources().getString(R.string.download_prompt_text, 
                        city.getName()));
            }
        }
        Utils.forceTileMode(findViewById(R.id.layout_root));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloadButton:
                // RESULT_OK tells the caller that the user chose to download; it is set before
                // finish so that it reaches the caller.
                setResult(RESULT_OK);
                finish();
            break;
            
            case R.id.later_button:
                // No result is set here, so the caller gets RESULT_CANCELED, Android's default.
                finish();
            break;
        }
        
    }
}
