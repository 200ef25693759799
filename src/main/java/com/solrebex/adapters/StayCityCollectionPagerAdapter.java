/*
 * Builds the per-city pages of a fragment pager from one of two page sets: TabletPage, with five
 * grid fragments including search, or Page, with four phone fragments. mIsTablet picks the set,
 * and getItem, getCount and getPageTitle all index into values() of that same enum, so enum order
 * is tab order. resetMyGuideDetailFragment stores a new guide ID, marks the detail fragment stale
 * and calls notifyDataSetChanged. The pager then asks getItemPosition, which answers POSITION_NONE
 * for one MyGuideDetailFragment.
 */
package com.solrebex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solrebex.fragments.CategoriesFragment;
import com.solrebex.fragments.CategoriesGridFragment;
import com.solrebex.fragments.FeaturedGuidesFragment;
import com.solrebex.fragments.FeaturedGuidesGridFragment;
import com.solrebex.fragments.MapFragment;
import com.solrebex.fragments.MapGridFragment;
import com.solrebex.fragments.MyGuideDetailFragment;
import com.solrebex.fragments.MyGuidesFragment;
import com.solrebex.fragments.MyGuidesGridFragment;
import com.solrebex.fragments.SearchGridFragment;
import com.solrebex.fragments.StayFragment;

public class StayCityCollectionPagerAdapter extends FragmentStatePagerAdapter {

    private final String mCityID;
    private String mMyGuideID;
    /**
     * Set by resetMyGuideDetailFragment and cleared by the first getItemPosition call that sees a
     * MyGuideDetailFragment, so each reset drops at most one such fragment.
     */
    private boolean mMyGuideDetailFragmentInvalid = false;
    private boolean mIsTablet = false;
    
    /**
     * Declaration order is tab order, and each constant carries the title shown on its tab.
     */
    public enum TabletPage {
        PLACES_TAB("Browse"), GUIDES_TAB("Guides"), SEARCH_TAB("Search"), CITYMAP_TAB("Map"), MYGUIDE_TAB("Added");
        private final String mTitle;

        TabletPage(String title) {
            this.mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }
    
    public enum Page {
        PLACES_TAB("Browse"), GUIDES_TAB("Guides"), CITYMAP_TAB("Map"), MYGUIDE_TAB("Added");

        private final String mTitle;

        Page(String title) {
            this.mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }
    
    public StayCityCollectionPagerAdapter(FragmentManager fm, String cityID, String myGuideID, boolean isTablet) {
        super(fm);
        mCityID = cityID;
        mMyGuideID = myGuideID;
        mIsTablet = isTablet;
    }

    @Override
    public Fragment getItem(int i) {
        if (mIsTablet) {
            // The pager path always passes null as guideID; only direct callers of the static
            // factory can supply one.
            return getFragmentForItemForTablet(TabletPage.values()[i], mCityID, mMyGuideID, null, mIsTablet);
        } else {
            return getFragmentForItem(Page.values()[i], mCityID, mIsTablet);
        } 
    }
    
    /**
     * Static, so callers can build the same page fragments outside the pager. It returns null when
     * isTablet is false, so the flag must agree with the TabletPage argument.
     */
    public static Fragment getFragmentForItemForTablet(TabletPage page, String cityID, 
                                    String myGuideID, String guideID, boolean isTablet) {
        Fragment fragment = null;
        if (isTablet) {
            switch (page) {
            case PLACES_TAB:
                fragment =  CategoriesGridFragment.newInstance(cityID);
                break;
            case GUIDES_TAB:
                fragment = FeaturedGuidesGridFragment.newInstance(cityID, guideID);
                break;
            case SEARCH_TAB:
                fragment = SearchGridFragment.newInstance(cityID);
                break;
            case CITYMAP_TAB:
                fragment = MapGridFragment.newInstance(cityID);
                break;
            case MYGUIDE_TAB:
                fragment = MyGuidesGridFragment.newInstance(myGuideID, cityID);
                break;
            }
        }  
        return fragment;
    }
    
    /**
     * Mirror of the tablet factory for phones: it returns null when isTablet is true.
     */
    public static Fragment getFragmentForItem(Page page, String cityID, boolean isTablet) {
        StayFragment fragment = null;
        if (!isTablet) {
            switch (page) {
            case PLACES_TAB:
                fragment =  CategoriesFragment.newInstance(cityID);
                break;
            case GUIDES_TAB:
                fragment = FeaturedGuidesFragment.newInstance(cityID);
                break;
            case CITYMAP_TAB:
                fragment = MapFragment.newInstance(cityID, null, null);
                break;
            case MYGUIDE_TAB:
                fragment = MyGuidesFragment.newInstance(cityID);
                break;
            }
        }  
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Only a stale MyGuideDetailFragment is reported as gone, and the flag is cleared first so
        // the next query keeps fragments in place.
        if (object instanceof MyGuideDetailFragment && mMyGuideDetailFragmentInvalid) {
            mMyGuideDetailFragmentInvalid = false;
            return POSITION_NONE;
        } else {
            // Every other fragment stays at its position, so notifyDataSetChanged does not rebuild
            // it.
            return POSITION_UNCHANGED;
        }
    }
    
    /**
     * Count follows TabletPage in tablet mode and Page otherwise.
     */
    @Override
    public int getCount() {
        return mIsTablet ? TabletPage.values().length : Page.values().length;
        }

    @Override
    public CharSequence getPageTitle(int index) {
        if (mIsTablet) {
            // An index beyond the chosen enum's length throws ArrayIndexOutOfBoundsException.
            return TabletPage.values()[index].getTitle();
        }
        return Page.values()[index].getTitle();
    }

    public void resetMyGuideDetailFragment(String id) {
        mMyGuideID = id;
        mMyGuideDetailFragmentInvalid = true;
        notifyDataSetChanged();
    }

    /**
     * Only stores the ID without notifying the pager, so existing pages are untouched and only
     * fragments created later by getItem see it.
     */
    public void updateMyGuideID(String id) {
        mMyGuideID = id;
    }
}
