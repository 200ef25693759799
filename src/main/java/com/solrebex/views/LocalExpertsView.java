/*
 * Builds a fixed-aspect section that shows a city's guides in two linked pagers, one of photos and
 * one of bios. The constructor stores the listener and city before init inflates the layout, links
 * the pagers and fills the heading from the city name. setGuides then pushes the same guide list
 * into both pagers, reusing each pager's adapter when it already has the expected type and
 * creating a new one otherwise.
 */
package com.solrebex.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.adapters.UserBiosPagerAdapter;
import com.solrebex.adapters.UserImagesPagerAdapter;
import com.solrebex.components.AspectRatioFrameLayout;
import com.solrebex.components.DualViewPager;
import com.solrebex.components.PagerContainer;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;

import java.util.List;

public class LocalExpertsView extends AspectRatioFrameLayout {
    private static final String TAG = "LocalExpertsView";
    private static final int LAYOUT = R.layout.local_experts_section;
    private static final double ASPECT_RATIO = 1.7;
    private static final int OFF_SCREEN_PAGES = 5;

    private OnItemClickListener<GuideModel> mListener;
    private CityModel mCity;
    private DualViewPager userImages;
    private DualViewPager userBios;

    public LocalExpertsView(Context context, OnItemClickListener<GuideModel> listener, CityModel city) {
        super(context);
        mListener = listener;
        mCity = city;
        // mCity must be assigned before init runs, because init reads it to build the heading
        // text.
        init(context);
        setAspectRatio(ASPECT_RATIO);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);

        PagerContainer pagerContainer = (PagerContainer)findViewById(R.id.experts_list_container);
        // The photo pager is taken from inside the PagerContainer rather than looked up by ID; if
        // the container is missing, userImages stays null.
        if (pagerContainer != null) userImages = (DualViewPager)pagerContainer.getViewPager();

        userBios = (DualViewPager)findViewById(R.id.expert_bios);

        // The pagers are linked only when both exist; each is set as the other's scroll source,
        // and the photo pager's call passes an extra false.
        if (null != userBios && null != userImages) {
            userBios.setOffscreenPageLimit(OFF_SCREEN_PAGES);
            userImages.setOffscreenPageLimit(OFF_SCREEN_PAGES);
            userBios.setScrollSourcePager(userImages);
            userImages.setScrollSourcePager(userBios, false);
        }

        TextView expertsInCity = (TextView) findViewById(R.id.experts_in_city);
        if(expertsInCity != null && mCity != null){
            String text =  context.getString(R.string.meet_experts_in_city, mCity.getName());
            expertsInCity.setText(text);
        }
    }

    public void setGuides(List<GuideModel> guides) {
        // An empty list leaves both pagers showing whatever they held before, and a missing pager
        // skips both updates so the two stay in step.
        if (guides.size() > 0 && userImages != null && userBios != null) {
            updateUserImagesAdapter(guides);
            updateUserBiosAdapter(guides);
        }
    }

    protected void updateUserImagesAdapter(List<GuideModel> guide) {
        PagerAdapter adapter = userImages.getAdapter();
        // An existing adapter of the right type just receives the new list; otherwise a new
        // adapter is built around the photo pager and attached.
        if (adapter != null && adapter instanceof UserImagesPagerAdapter) {
            ((UserImagesPagerAdapter) adapter).set(guide);
        }
        else {
            adapter = new UserImagesPagerAdapter(getContext(), guide, userImages);
            userImages.setAdapter(adapter);
        }
    }

    protected void updateUserBiosAdapter(List<GuideModel> guide) {
        PagerAdapter adapter = userBios.getAdapter();
        if (adapter != null && adapter instanceof UserBiosPagerAdapter) {
            ((UserBiosPagerAdapter) adapter).set(guide);
        }
        else {
            // Only the bios adapter receives mListener, so guide clicks are reported from the bio
            // pages.
            adapter = new UserBiosPagerAdapter(getContext(), guide, mListener);
            userBios.setAdapter(adapter);
        }
    }

}
