/*
 * Wraps a search EditText and a clear button, and reports to the nearest ancestor fragment that
 * implements SearchListener. That ancestor is found in onActivityCreated and held weakly. Each
 * text change is forwarded as onSuggest. IME search or Enter submits non-empty text via onSearch
 * and then releases focus. Touching the field takes focus, shows the keyboard and fires
 * onSearchFocus. The clear button empties non-empty text and keeps focus, or releases focus when
 * the field is already empty. Releasing focus with empty text hides the clear button and fires
 * onClearSearch.
 */
package com.solrebex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;

import java.lang.ref.WeakReference;

public class CitySearchInputFragment extends StayFragment implements TextView.OnEditorActionListener, TextWatcher, View.OnTouchListener, View.OnKeyListener, View.OnClickListener {
	private static final String TAG = "CitySearchInputFragment";

	private EditText mSearchField;
	private View mCancel;
    /**
     * Held weakly so this child fragment doesn't keep its ancestor alive. It stays null when no
     * ancestor implements SearchListener, and every callback checks both the reference and its
     * target.
     */
    private WeakReference<SearchListener> mListener;

    /**
     * Implemented by an ancestor fragment to receive typing, focus, submit and clear events from
     * this input.
     */
    public interface SearchListener {
        void onSearchFocus();
        void onSuggest(String query, int start, int before, int count);
        void onSearch(String text);

        void onClearSearch();
    }

	public static final CitySearchInputFragment newInstance() {
		CitySearchInputFragment fragment = new CitySearchInputFragment();

		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View carouselFragment = inflater.inflate(R.layout.city_search_input_fragment, container, false);

        setupSearchInput(carouselFragment);

		return carouselFragment;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Walks up the parent chain and stops at the first fragment that implements
        // SearchListener, which may be several levels up.
        Fragment parent = getParentFragment();
        while (parent != null) {
            if (parent instanceof SearchListener) {
                break;
            }

            parent = parent.getParentFragment();
        }

        // Parent is non-null here only if the loop broke on a match.
        if (parent != null) {
            mListener = new WeakReference<SearchListener>((SearchListener) parent);
        }
    }


	protected void setupSearchInput(View fragmentView) {
		mSearchField = (EditText) fragmentView.findViewById(R.id.search_field);
		if (mSearchField != null) {
			mSearchField.addTextChangedListener(this);

            mSearchField.setOnEditorActionListener(this);
            mSearchField.setOnKeyListener(this);
            mSearchField.setOnTouchListener(this);
		}

        mCancel = fragmentView.findViewById(R.id.clear_search);
        if (mCancel != null) {
            mCancel.setOnClickListener(this);
        }
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        int id = textView.getId();

        switch(id) {
            case R.id.search_field:
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                }
                break;

            default:
                break;
        }

        return true;
	}

    /**
     * setText fires onTextChanged, so the listener gets onSuggest with the new text before
     * onSearch.
     */
    public void doSearch(String text) {
        if (mSearchField != null) {
            mSearchField.setText(text);
            doSearch();
        }
    }

    protected void doSearch() {
        if (mSearchField != null) {
            String text = mSearchField.getText().toString();
            // Empty text is not submitted, but focus is still released, which for an empty field
            // also fires onClearSearch.
            if (text.length() > 0 && mListener != null  && mListener.get() != null) {
                mListener.get().onSearch(text);
            }

            releaseFocus();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean consume = false;

        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    releaseFocus();
                    break;

                case KeyEvent.KEYCODE_ENTER:
                    doSearch();
                    break;

                default:
                    break;
            }
        }

        // Always returns false, so back and Enter still reach default handling after being acted
        // on.
        return consume;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consume = false;

        // Runs for every touch event, not just taps, so onSearchFocus may fire several times per
        // gesture. Returning false lets the EditText handle the touch normally.
        requestFocus();

        return consume;
    }

    @Override
    public void onClick(View view) {
        // Only the clear button is registered with this listener.
        cancelSearch();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (mListener != null && mListener.get() != null) {
            mListener.get().onSuggest(s.toString(), start, before, count);
        }
    }

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Acts only when both the field and the clear button exist. With text it clears and keeps
	 * editing; with no text it closes the search.
	 */
	protected void cancelSearch() {
		if (mSearchField != null && mCancel != null) {
            String text = mSearchField.getText().toString();
            if (text.length() > 0) {
                // Clearing fires onTextChanged, so the listener gets onSuggest with an empty
                // query.
                clearSearchField();

                requestFocus();

            } else {
                releaseFocus();
            }

		}
	}

    public void requestFocus() {
        if (mSearchField != null) {
            mSearchField.requestFocus();
            Utils.showSoftKeyboard(getActivity(), R.id.search_field, android.content.res.Configuration.KEYBOARD_NOKEYS);
            // The focused state is marked with a lighter hint colour, and releaseFocus restores
            // the other one.
            mSearchField.setHintTextColor(getResources().getColor(R.color.blueLight));

            if (mListener != null && mListener.get() != null) {
                mListener.get().onSearchFocus();
            }
        }

        if (mCancel != null) {
            mCancel.setVisibility(View.VISIBLE);
        }
    }

    protected void clearSearchField() {
        if (mSearchField != null) {
            mSearchField.setText("");
        }
    }


	public void releaseFocus() {
        if (mSearchField != null) {
            Utils.hideSoftKeyboard(getActivity(), R.id.search_field);
            mSearchField.setSelected(false);
            mSearchField.setHintTextColor(getResources().getColor(R.color.blue));

            // Moves focus to the surrounding layout, which pulls it off the EditText.
            View layout = findViewById(R.id.search_layout);
            if (layout != null) {
              layout.requestFocus();
            }

            if (mCancel != null) {
                // The clear button and onClearSearch are only handled when the field is empty; a
                // non-empty search keeps its clear button visible.
                if (mSearchField.getText().length() == 0) {
                    mCancel.setVisibility(View.GONE);

                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onClearSearch();
                    }
                }
            }
        }
    }

    public void clearSearch() {
        clearSearchField();
        // Runs clear then release in that order, so the empty field hides the clear button and
        // notifies onClearSearch.
        releaseFocus();
    }

    public boolean isSearchClear() {
        // Requires onCreateView to have set mSearchField.
        return mSearchField.getText().length() == 0;
    }
}
