/*
 * Shows comment-rating reviews, splitting them with ContentManager's "normal" and "brand" filters
 * and forwarding clicks to a listener that is held only weakly. setAdapter lays the reviews out
 * according to the full-view flag, so that flag must be set before setAdapter is called. In full
 * view only the normal reviews are displayed. Otherwise the brand reviews are displayed, and the
 * normal ones are summed up by a more button that carries their reviewers. Clicks on a reviewer
 * image or on the more button reach onClick, which passes them to the registered ReviewsListener
 * if that listener is still reachable.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.solrebex.R;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.UserModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReviewsComponent extends CommentsAndReviewsComponentBase
{

	/**
	 * Held weakly so this component does not keep the listener alive; once the listener is
	 * collected, clicks do nothing.
	 */
	private WeakReference<ReviewsListener> mListener = null;
	
	private boolean mIsFullView = false;
	
	public ReviewsComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean isFullView()
	{
		return mIsFullView;
	}
	
	public void setIsFullView(boolean isFullView)
	{
		mIsFullView = isFullView;
	}
	
	public interface ReviewsListener
	{
		void onMoreReviewsClicked();
		
		void onBrandUserImageClicked(View v, String uid);
	}
	
	public void setReviewsListener(ReviewsListener listener)
	{
		mListener = new WeakReference<ReviewsListener>(listener);
	}
	
	@Override
	protected String getMoreButtonTitle( int count ) {
		Resources resources = getResources();
		return resources != null ? resources.getString( R.string.show_more_reviews ) : null;
	}
	@Override
	public void onClick(View v) 
	{
		switch( v.getId() ) {
		case R.id.comment_image:
			if( mListener != null && mListener.get() != null ) {
				// The image view's tag, converted with toString, is passed as the user id; a null
				// tag passes null.
				mListener.get().onBrandUserImageClicked(v, v.getTag() != null ? v.getTag().toString() : null);
			}
			break;
			
		case R.id.show_more_button:
			
			if (mListener != null)
			{
				ReviewsListener listener = mListener.get();
				
				if (null != listener)
					listener.onMoreReviewsClicked();
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void setAdapter(List<CommentRatingModel> reviews) {
		
		// Sorts the caller's list in place, by CommentRatingModel's natural order, before it is
		// filtered.
		Collections.sort(reviews);
		
		//seperate the brand reviews from the other ones
		List<CommentRatingModel> allReviews = ContentManager.getInstance().filterReviews(reviews, "normal");
		List<CommentRatingModel> brandReviews = ContentManager.getInstance().filterReviews(reviews, "brand");
		
		// Hides the button first, so a button from an earlier call does not stay up when this call
		// shows none, as in full view or with no normal reviews.
		showMoreButton(false, null);
		
		//no more button in full view
		if (isFullView())
		{
			// Brand reviews are not displayed in full view.
			if ( !allReviews.isEmpty() )
			{
				displayItems(allReviews);
			}
		}
		else
		{
			if ( !brandReviews.isEmpty() )
			{
				displayItems(brandReviews);
			}
	
			if ( !allReviews.isEmpty() )
			{
				// The total counts every normal review, while the button below gets at most
				// MAX_REVIEWERS_COUNT users.
				mTotalItemsCount = allReviews.size();
				
				List<UserModel> friendsASC = new ArrayList<UserModel>();
				for ( CommentRatingModel review : allReviews ) {
					String userID = review.getCreatedBy();
					if ( userID != null ) {
						// Blocking lookup on the calling thread, one per review until the cap is
						// reached; reviews with no creator, or whose user is not found, add
						// nobody.
						UserModel user = ContentManager.getInstance().getFriendBlocking(userID);
						if ( user != null ) {
							friendsASC.add(user);
						}
					}
					// Checked after each review, so with a cap of 3 and ten reviews whose users
					// all resolve, the lookups stop after the third.
					if ( friendsASC.size() >= MAX_REVIEWERS_COUNT ) {
						break;
					}
				}
				
				showMoreButton( true, friendsASC );
			}
		}
	}
}
