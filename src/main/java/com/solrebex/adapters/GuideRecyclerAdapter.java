/*
 * Builds rows through the given DisplayMode and sets up the shared item settings from the city's
 * secondary image and name. It also shows user tag lines and the guide overlay when the mode asks
 * for it.
 */
package com.solrebex.adapters;

import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.views.GuideItemView;

import java.util.List;

public class GuideRecyclerAdapter extends GuideRecyclerBaseAdapter {

    private GuideItemView.GuideItemSettings mSettings;

    public GuideRecyclerAdapter(List<GuideModel> data, String cityId,
                            boolean syncAllImages, DisplayMode displayMode, boolean displayGuideExtraInfo) {
        super(displayMode.buildItems(data));
        CityModel city = ContentManager.getInstance().getCity(cityId);
        // Used as the city name when no city is found for the id.
        String cityName = "New";
        if (city != null) {
            cityName = city.getName();
        }
        mSettings = new GuideItemView.GuideItemSettings(city == null ? null : city.getSecondaryImage(),
                syncAllImages, cityName);
        mSettings.setDisplayGuideExtraInfo(displayGuideExtraInfo);
        mSettings.setShowGuideOverlay(displayMode.equals(DisplayMode.ALL_LARGE_SINGLE_WITH_OVERLAY));
        mSettings.setDisplayGuideTheme(city != null);
        mSettings.setShowUserTagLine(true);
    }

    /**
     * The mode is used only for this rebuild and is not stored, so each call can lay the rows out
     * differently.
     */
    public void setGuides(List<GuideModel> guides, DisplayMode displayMode) {
        setGuides(displayMode.buildItems(guides));
    }

    @Override
    public void setFooterMargins(boolean footerMargins){
        super.setFooterMargins(footerMargins);
    }

    @Override
    public GuideItemView.GuideItemSettings getItemSettings() {
        return mSettings;
    }

}
