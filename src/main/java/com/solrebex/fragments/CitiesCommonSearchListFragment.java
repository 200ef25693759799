/*
 * Manages a search bar made of a text field and two buttons, switching it between an active state
 * and an inactive one. enableDisableSearchField sets the text, the focus and which button shows.
 * isSearchFieldEnabled reads the state back from the search button's visibility, so the two must
 * stay in step. toggleSearchFieldVisibility uses both methods to flip the state and empty the
 * text.
 */
package com.solrebex.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solrebex.R;
import com.solrebex.Utils;

public class CitiesCommonSearchListFragment extends UserProfileImageCaptureFragment
{
    private static final String TAG = "CitiesCommonSearchListFragment";

    /**
     * Passing null for clear leaves the text as it is, while any other value, "" included,
     * replaces it. When disabling, focus moves to the surrounding layout so that the text field
     * stops holding it.
     */
    protected void enableDisableSearchField(boolean isEnabled, CharSequence clear)
    {
        EditText citySearchEditText = (EditText) findViewById(R.id.search_field);
        View citySearchImageButton = findViewById(R.id.search_image_button);
        View citySearchIconButton = findViewById(R.id.search_image_icon_button);

        if (citySearchEditText != null && citySearchImageButton != null)
        {
            if (clear != null)
            {
                citySearchEditText.setText(clear);
            }

            if (isEnabled)
            {
                citySearchEditText.requestFocus();
            }
            else
            {
                RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.search_layout);

                if (searchLayout != null)
                {
                    searchLayout.requestFocus();
                }
            }

            // The image button shows only when the field is enabled and the icon button only when
            // it is disabled; isSearchFieldEnabled reads this visibility as the enabled flag.
            citySearchImageButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            citySearchIconButton.setVisibility(!isEnabled ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean isSearchFieldEnabled()
    {
        View citySearchImageButton = findViewById(R.id.search_image_button);

        return citySearchImageButton != null && citySearchImageButton.getVisibility() == View.VISIBLE;
    }

    protected String getSearchFieldString()
    {
        String searchField = null;

        EditText searchEditText = (EditText) findViewById(R.id.search_field);

        if (searchEditText != null)
        {
            searchField = searchEditText.getText().toString();
        }

        return searchField;
    }

    protected void toggleSearchFieldVisibility()
    {
        if (isSearchFieldEnabled())
        {
            // The keyboard is hidden before disabling, since focus is about to leave the field.
            Utils.hideSoftKeyboard(getActivity(), R.id.search_field);
            enableDisableSearchField(false, "");
        }
        else
        {
            enableDisableSearchField(true, "");
        }
    }
}
