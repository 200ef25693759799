/*
 * Supplies the three top-level pages of a fragment pager, a city list, the user's profile and a
 * discover page, building a new fragment for a position each time one is requested. The tab
 * constants tie positions to pages, so getItem and getPageTitle must switch on the same values,
 * and getCount always reports three.
 */
package com.solrebex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solrebex.content.ContentManager;
import com.solrebex.fragments.CityListFragment;
import com.solrebex.fragments.DiscoverFragment;
import com.solrebex.fragments.UserProfileFragment;
import com.solrebex.models.UserModel;

public class StayCitiesCollectionPagerAdapter extends FragmentStatePagerAdapter {

	public static final int CITIES_TAB = 0,
			ME_TAB = 1,
			DISCOVER_TAB = 2;

	private int mTabCount = 3;

	public StayCitiesCollectionPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		// Any position other than 0, 1 or 2 matches no case and returns null.
		Fragment fragment = null;
		switch (i) {

		case CITIES_TAB:
			fragment = CityListFragment.newInstance();
			break;
		case DISCOVER_TAB:
			fragment = DiscoverFragment.newInstance();
			break;
		case ME_TAB:
			fragment = UserProfileFragment.newInstance();
			break;

		}

		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public int getCount() {
		return mTabCount;
	}

	/** Returns the tab title for the given position */
	@Override
	public CharSequence getPageTitle(int position) {
		String str = null;
		switch (position) {

		case ME_TAB:
			UserModel me = ContentManager.getInstance().getUser();
			if (me != null)
				str = me.getFirstName();

			// Falls back to "Me" when no user is loaded or the user has no first name.
			if (str == null) {
				str = "Me";
			}
			break;
		case CITIES_TAB:
			str = "Cities";
			break;
			case DISCOVER_TAB:
				str = "Discover";
				break;
		}
		return str;
	}
}
