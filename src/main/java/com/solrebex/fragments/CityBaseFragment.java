/*
 * Base for city screens that clears the shared image download cache whenever its view is
 * destroyed, and declares the guide, tab and swipe controls each subclass must implement.
 */
package com.solrebex.fragments;

import com.solrebex.StayApplication;

public abstract class CityBaseFragment extends StayFragment
{
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        StayApplication.mImageDownloader.clearCache();
    }

    public abstract void updateMyGuideID(String myGuideID);
    public abstract void setCurrentTab(int tab, boolean smooth);
    public abstract void enableSwipe();
    public abstract void disableSwipe();
    public abstract void resetMyGuideDetailFragment(String guideID);
}
