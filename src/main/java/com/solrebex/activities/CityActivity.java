package com.solrebex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.solrebex.DeviceUtils;
import com.solrebex.StayHandlers;
import com.solrebex.adapters.StayCityCollectionPagerAdapter;
import com.solrebex.fragments.CityBaseFragment;
import com.solrebex.fragments.CityFragment;
import com.solrebex.fragments.CitySidebarFragment;

/**
 * One city: CityFragment's tabs on phones, CitySidebarFragment on tablets. Reads city_id,
 * guide_id (the user's guide), extra_guide_id (another guide to show) and tab_number, an ordinal of
 * StayCityCollectionPagerAdapter.Page.
 */
public class CityActivity extends StayFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String cityID = intent.getStringExtra("com.solrebex.city_id");
            String guideID = intent.getStringExtra("com.solrebex.guide_id");
            String extraGuideID = intent.getStringExtra("com.solrebex.extra_guide_id");
            int tab = intent.getIntExtra("com.solrebex.tab_number", -1);

            CityBaseFragment fragment;
            if (DeviceUtils.isTablet(this)) {
                fragment = CitySidebarFragment.newInstance(cityID, guideID, extraGuideID);
                // The sidebar counts TabletPage ordinals: the same tab is found by its name.
                if (tab >= 0 && tab < StayCityCollectionPagerAdapter.Page.values().length) {
                    tab = StayCityCollectionPagerAdapter.TabletPage.valueOf(
                            StayCityCollectionPagerAdapter.Page.values()[tab].name()).ordinal();
                }
            } else {
                fragment = CityFragment.newInstance(cityID, guideID, extraGuideID);
            }
            if (tab >= 0) {
                fragment.setCurrentTab(tab, false);
            }
            addFragment(fragment, false);

            // On phones the guides tab has no place for the other guide, so it opens on top.
            if (extraGuideID != null && !DeviceUtils.isTablet(this)) {
                StayHandlers.onGuideSelected(this, extraGuideID);
            }
        }
    }
}
