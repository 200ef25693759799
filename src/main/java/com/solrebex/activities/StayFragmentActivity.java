package com.solrebex.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.solrebex.fragments.OnBackPressedListener;

/**
 * Base for activities that show fragments: adds a fragment as the activity's content, and hands
 * the results of requests started on the activity itself (not by a fragment) to its fragments, and
 * lets a fragment that is an OnBackPressedListener consume back.
 */
public class StayFragmentActivity extends StayActivity {

    /**
     * Replaces the activity's content with the fragment, optionally on the back stack.
     */
    protected void addFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request code with no fragment index in its upper bits was started on the activity
        // (such as the sign-in request of StayHandlers.pleaseSignIn); the fragments waiting for
        // it get it here. Requests started by a fragment were already routed to it by super.
        if ((requestCode >> 16) == 0 && getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isAdded()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The last fragment that implements OnBackPressedListener may consume back.
        OnBackPressedListener backPressedListener = null;
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof OnBackPressedListener) {
                    backPressedListener = (OnBackPressedListener) fragment;
                }
            }
        }
        if (backPressedListener == null || !backPressedListener.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
