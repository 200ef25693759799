/*
 * Hosts one fragment whose class name arrives as an intent extra, creating it by reflection and
 * handing it all of the intent's extras as arguments. The Up button asks the newest fragment for a
 * parent intent when it implements UpableFragment, and Back is offered first to a fragment
 * implementing OnBackPressedListener. In either case, control falls back to the inherited
 * behaviour when the fragment declines.
 */
package com.solrebex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.solrebex.Utils;
import com.solrebex.fragments.OnBackPressedListener;

import java.util.List;

/**
 * Hosts one fragment whose class is named by the "com.solrebex.fragment_canonical_name" extra. Every
 * setup failure is raised as ClassCastException.
 */
public class StaySingleFragmentActivity extends StayFragmentActivity {

    /**
     * Fragments implement this to choose where Up leads; returning null keeps the default Up
     * handling.
     */
    public interface UpableFragment {
        Intent getParentActivityIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if(getIntent()==null)
            throw new ClassCastException("Unable to create StaySingleFragmentActivity, getIntent() is null");

        String fragmentCanonicalName = getIntent().getStringExtra("com.solrebex.fragment_canonical_name");
        if(fragmentCanonicalName==null)
            throw new ClassCastException("Unable to create StaySingleFragmentActivity, STAY_FRAGMENT_CANONICAL_NAME is null");

        Class fragmentClass = null;
        try {
            // The extra must be a name Class.forName accepts, so nested classes need their binary
            // name with '$', not the canonical dotted form.
            fragmentClass = Class.forName(fragmentCanonicalName);
        } catch (ClassNotFoundException e) {
            throw new ClassCastException("Unable to find class: "+fragmentCanonicalName);
        }
        Fragment fragmentInstance = null;
        try {
             // Needs a public no-argument constructor; a class that is not a Fragment fails this
             // cast at run time.
             fragmentInstance = (Fragment)fragmentClass.newInstance();

        } catch (InstantiationException e) {
            throw new ClassCastException("Unable to instantiate: "+fragmentCanonicalName);
        } catch (IllegalAccessException e) {
            throw new ClassCastException( "Cannot instantiate: "+fragmentCanonicalName);
        }
        // Every extra, including the class name itself, reaches the fragment as its arguments.
        fragmentInstance.setArguments(getIntent().getExtras());
        addFragment(fragmentInstance, false);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // check if fragment has overwritten this.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                Fragment fragment = null;
                if(fragments!=null && fragments.size()>0) {
                    // The last fragment in the manager's list is taken as the one in front.
                    fragment = fragments.get(fragments.size()-1);
                }
                if(fragment!=null && fragment instanceof UpableFragment) {
                    Intent intent = ((UpableFragment)fragment).getParentActivityIntent();
                    if(intent!=null) {
                        // navigate to
                        Utils.navigateUpTo(this, intent);
                        return true;
                    }
                }
            // The home case falls through to here when no fragment supplies an intent, so the
            // inherited Up handling runs.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // allow fragments can overwrite back action
        FragmentManager fm = getSupportFragmentManager();
        OnBackPressedListener backPressedListener = null;
        // If several fragments implement the listener, the last one in the list is asked.
        for (Fragment fragment : fm.getFragments()) {
            if(fragment instanceof OnBackPressedListener) {
                backPressedListener = (OnBackPressedListener)fragment;
            }
        }
        // The listener returns true when it consumed Back; false lets normal Back handling run.
        if(backPressedListener==null || !backPressedListener.onBackPressed()) {
            // not overwritten
            super.onBackPressed();
        }
    }
}
