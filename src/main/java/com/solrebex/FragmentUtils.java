package com.solrebex;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Nested fragments: results of activities started from a nested fragment go through its root
 * fragment, which hands them on to all its nested fragments.
 */
public class FragmentUtils
{
	public static void startActivityForResultOnRootFragment(Fragment fragment, Intent intent, int requestCode)
	{
		Fragment root = fragment;
		while (root.getParentFragment() != null)
		{
			root = root.getParentFragment();
		}
		root.startActivityForResult(intent, requestCode);
	}

	public static void callOnActivityResultOnAllNestedFragments(Fragment fragment, int requestCode, int resultCode, Intent data)
	{
		List<Fragment> children = fragment.getChildFragmentManager().getFragments();
		if (children != null)
		{
			for (Fragment child : children)
			{
				if (child != null)
				{
					child.onActivityResult(requestCode, resultCode, data);
					callOnActivityResultOnAllNestedFragments(child, requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Drops the detached fragment's child fragment manager, so that a later attach gets a new one.
	 */
	public static void onDetach(Fragment fragment)
	{
		try
		{
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(fragment, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}
}
