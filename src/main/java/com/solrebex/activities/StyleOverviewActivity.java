/*
 * Shows a layout of sample styles alongside text describing the device's screen. The device text
 * comes from onCreateView, which the framework calls for every view it inflates; a flag keeps the
 * lookups off until the layout is set, and onCreate then calls the method once itself to fill the
 * labels. After that, every later inflation through this activity writes the same labels again.
 */
package com.solrebex.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrebex.R;

public class StyleOverviewActivity extends StayFragmentActivity {

    // The views are looked up only once the content is set: a lookup while AppCompat inflates its
    // own decor would inflate it again, without end.
    private boolean mContentSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.style_overview_activity);
        mContentSet = true;
        // Called by hand with null arguments because, during setContentView, mContentSet was still
        // false and the labels were skipped.
        onCreateView(null, this, null);

        Button purpleButtonSelected = (Button)findViewById(R.id.purple_button_selected);
        if(purpleButtonSelected != null) {
            purpleButtonSelected.setText(getResources().getString(R.string.ic_status_tick));
            purpleButtonSelected.setSelected(true);
        }
    }

    /**
     * Fills two labels when present and then delegates to the inherited factory, which decides
     * what view, if any, is created.
     */
    @Override
    public View onCreateView(String s, Context context, AttributeSet attributeSet) {
        TextView deviceInfoTV = mContentSet ? (TextView)findViewById(R.id.deviceInfo) : null;
        if(deviceInfoTV != null) {
            int density = getResources().getDisplayMetrics().densityDpi;
            Display display = getWindowManager().getDefaultDisplay();
            String densitText = "Density :";
            // Densities not listed, such as values between the standard buckets, leave only the
            // "Density :" prefix before the figures below.
            switch (density){
                case DisplayMetrics.DENSITY_LOW:
                    densitText += "LDPI";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    densitText += "MDPI";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densitText += "HDPI";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    densitText += "TV";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densitText += "XHDPI";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densitText += "XXHDPI";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    densitText += "XXXHDPI : HD 1920x1080 ";
                    break;
            }
            // Averages the horizontal and vertical physical dots per inch; for example, 400 and
            // 410 give 405.0.
            densitText += " : Pixel Density  =" + ((getResources().getDisplayMetrics().xdpi + getResources().getDisplayMetrics().ydpi) / 2);
            densitText += " : Height = "+display.getHeight()+ " Width = "+display.getWidth();

            deviceInfoTV.setText(densitText);

        }

        TextView deviceScreenSizeTV = mContentSet ? (TextView)findViewById(R.id.deviceScreenSize) : null;
        if(deviceScreenSizeTV != null) {
            // The mask keeps only the size bits of screenLayout, so the other layout flags cannot
            // disturb the match.
            int screenSize = getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            String screenSizeTxt = "Screen size :";
            // An undefined size matches no case and leaves just the prefix.
            switch (screenSize){
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    screenSizeTxt += "Small Screen :At least  320x426 :";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    screenSizeTxt += "Normal Screen : At least 320x470 :";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    screenSizeTxt += "Large Screen : At Least 480x640 :";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    screenSizeTxt += "XLarge Screen : At least 720X960 :";
                    break;
            }
            deviceScreenSizeTV.setText(screenSizeTxt);
        }

        return super.onCreateView(s, context, attributeSet);
    }
}
