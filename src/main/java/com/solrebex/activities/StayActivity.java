package com.solrebex.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.solrebex.DeviceUtils;
import com.solrebex.StayApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity: applies the preferred orientation, wraps the context for Calligraphy fonts and
 * reports resume and pause to StayApplication.
 */
public class StayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (usePreferredDeviceOrientation()) {
            DeviceUtils.setPreferredDeviceOrientation(this);
        }
    }

    /**
     * Whether the preferred device orientation is applied when the activity is created.
     */
    protected boolean usePreferredDeviceOrientation() {
        // Subclasses return false to keep the system orientation.
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Must wrap here, before any view is inflated, for Calligraphy to apply its fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause; keep both calls together.
        StayApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StayApplication.activityPaused();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                if (NavUtils.getParentActivityIntent(this) == null) {
                    // No parent activity: finish the current activity as up navigation is not possible
                    finish();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
