/*
 * Base fragment with view lookup and progress helpers that do nothing when the view is missing,
 * plus a detach hook that calls FragmentUtils.onDetach after the framework's own detach.
 */
package com.solrebex.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.solrebex.FragmentUtils;
import com.solrebex.R;

public class StayFragment extends Fragment {

    protected View findViewById(int id) {
        // Returns null before the view is created or after it is destroyed, instead of failing.
        if (getView() == null) {
            return null;
        }

        return getView().findViewById(id);
    }

    protected void hideProgress() {
        View progress = findViewById(R.id.list_progress);
        if (progress != null) {
            // INVISIBLE keeps the progress view's space in the layout.
            progress.setVisibility(View.INVISIBLE);
        }
    }

    protected void showProgress() {
        View progress = findViewById(R.id.list_progress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentUtils.onDetach(this);
    }
}
