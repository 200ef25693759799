/*
 * Shows comment rows, reports the number of unshown comments on the "show more" button, and lets
 * the user post a new comment from the edit bar. An editor action hides the keyboard and passes
 * non-empty text to the CommentsListener; the more button also calls that listener. The listener
 * must be set with setCommentsListener before these events, or they reach no one.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.models.CommentRatingModel;

import java.lang.ref.WeakReference;
import java.util.List;

public class CommentsComponent extends CommentsAndReviewsComponentBase implements TextView.OnEditorActionListener {
	/**
	 * Held weakly, so this view doesn't keep the listener alive; once it is collected, callbacks
	 * are skipped without error.
	 */
	private WeakReference<CommentsListener> mListener = null;

	public CommentsComponent(Context context, AttributeSet attrs) {
		super(context, attrs);

		TextView editbar = (TextView)findViewById(R.id.editbar_field);
		if (editbar != null) {
			editbar.setOnEditorActionListener(this);
		}

	}

	public void setCommentsListener(CommentsListener l) {
		mListener = new WeakReference<CommentsListener>(l);
	}

	@Override
	protected String getMoreButtonTitle(int count) {
		Resources res = getResources();
		// The count both selects the plural form and fills the string's placeholder.
		return res != null ? res.getQuantityString(R.plurals.show_more_comments, count, count) : null;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.show_more_button:
			if (mListener != null) {
				CommentsListener listener = mListener.get();
				if (listener != null) {
					listener.onMoreCommentsClicked();
				}
			}
			break;
		}
	}

	public interface CommentsListener {
		public void onCommentPosted(String comment);
		public void onMoreCommentsClicked();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Utils.hideSoftKeyboard(getContext(), v);
		if (postComment()) {
			clearEditBar();
		}
		return true;
	}

	protected void clearEditBar() {
		EditText editBar = (EditText)findViewById(R.id.editbar_field);
		if (editBar != null) {
			editBar.setText("");
		}
	}

	/**
	 * Returns true for any non-empty text, whitespace-only included, even when no listener is
	 * registered.
	 */
	protected boolean postComment() {
		boolean ret = false;
		EditText editBar = (EditText)findViewById(R.id.editbar_field);
		if (editBar != null) {
			String comment = editBar.getText().toString();
			if (comment != null && comment.length() != 0) {
				if (mListener != null) {
					CommentsListener listener = mListener.get();
					if (listener != null) {
						listener.onCommentPosted(comment);
					}
				}
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void setAdapter(List<CommentRatingModel> reviews) {
		showMoreButton(false, null);

		if (!reviews.isEmpty()) {
			int count = reviews.size();
			displayItems(reviews);

			if (mMaxDisplayedItemsCount > 0 && count > mMaxDisplayedItemsCount) {
				mTotalItemsCount = count - mMaxDisplayedItemsCount;
				showMoreButton(true, null);
			}
		}
	}
}
