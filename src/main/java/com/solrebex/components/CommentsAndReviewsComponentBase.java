/*
 * Provides the shared view logic for a comment or review section built from one inflated layout: a
 * row list, an optional edit bar, a heading, and a "show more" button with traveler avatars.
 * Subclasses supply the rows through setAdapter (CommentsComponent's version calls displayItems)
 * and the button text through getMoreButtonTitle. getMoreButtonTitle reads mTotalItemsCount, so
 * that field must be set before showMoreButton(true, ...). init stores the city id and row limit
 * that displayItems later reads, so it should run before rows are shown. Clicks on the more button
 * and on each row's avatar go to the subclass's onClick.
 */
package com.solrebex.components;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.adapters.CommentListAdapter;
import com.solrebex.adapters.TravelerImagesAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.UserModel;

import java.util.List;

public abstract class CommentsAndReviewsComponentBase extends RelativeLayout implements View.OnClickListener {
	private String mCityID = null;
	private final int mImageWidth;
	
	/**
	 * Upper bound on rows built by displayItems; 0 or any negative value means no limit, because
	 * the loop only stops on a positive match.
	 */
	protected int mMaxDisplayedItemsCount = 0;
	/**
	 * Number passed to getMoreButtonTitle; a subclass sets it before showing the button, and
	 * CommentsComponent stores the count of items beyond the limit.
	 */
	protected int mTotalItemsCount = 0;
	public static final int MAX_REVIEWERS_COUNT = 3;

	public CommentsAndReviewsComponentBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated into this view, so its views become children and every
		// findViewById call in this class can find them.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.comment_and_review_component, this);

		// Show-more clicks are handled by the subclass's onClick, which tells views apart by id.
		View showMore = findViewById(R.id.show_more_button);
		if (showMore != null) {
			showMore.setOnClickListener(this);
		}

		EditText editbar = (EditText)findViewById(R.id.editbar_field);
		if (editbar != null) {
			editbar.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		
		mImageWidth = Utils.displayWidth(context)/3;
	}
	
	/**
	 * Stores the city id used by displayItems' sync check and the row limit, then hides the list
	 * spinner. It then loads the current user's avatar into the composer image, or hides that
	 * image when no user model is returned.
	 */
	public void init(String cityID, int maxDisplayedItemsCount) {
		mCityID = cityID;
		mMaxDisplayedItemsCount = maxDisplayedItemsCount;

		ProgressWheel listProgressWheel = (ProgressWheel) findViewById(R.id.list_progress);
		if (listProgressWheel != null) {
			listProgressWheel.setVisibility(View.INVISIBLE);
		}

		ImageView ivSelf = (ImageView) findViewById(R.id.comment_image);
		if(ivSelf != null) {			
			UserModel user = ContentManager.getInstance().getFriendBlocking(ContentManager.getInstance().getUserID());

			if(user != null) {
				String userImageUrl = user.getImage();
				ImageDownloader.Download download = new ImageDownloader.Download(ivSelf, userImageUrl);
				download.placeholderDrawable = getContext().getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
				// The target size is the image view's current measured size, which Android reports
				// as 0 until the view has been measured.
				download.width = ivSelf.getMeasuredWidth();
				download.height = ivSelf.getMeasuredHeight();
				// Network loading here depends on the sync setting queried without a city id,
				// unlike the city-scoped check in displayItems.
				download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
				download.roundCornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.avatarMedium);
				download.localFile = user != null ? user.toLocalFile(userImageUrl) : "";

				StayApplication.mImageDownloader.download(download);
				ivSelf.setVisibility(VISIBLE);
			} else {
				ivSelf.setVisibility(INVISIBLE);
			}
		}
	}
	
	public abstract void setAdapter(List<CommentRatingModel> reviews);
	
	public void showComponent(boolean show) {
		View commentAndReviewComponent = findViewById(R.id.comment_and_review_component);
		
		if (commentAndReviewComponent != null) {
			commentAndReviewComponent.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The edit bar and its help text are always shown or hidden together.
	 */
	public void setEditable(boolean showHideDisplayBar) {
		View editBar = findViewById(R.id.editbar_layout);
		if (editBar != null) {
			editBar.setVisibility(showHideDisplayBar ? View.VISIBLE : View.GONE);
		}
		View helpText = findViewById(R.id.help_text);
		if (helpText != null) {
			helpText.setVisibility(showHideDisplayBar ? View.VISIBLE : View.GONE);
		}
	}
	
	public void setEditorHint(String messageHint){
		EditText editBar = (EditText)findViewById(R.id.editbar_field);
		if(editBar!=null){
			editBar.setHint(messageHint);
		}
	}
	
	/**
	 * Visibility follows doShowHeading even when no text is given. A null or blank heading keeps
	 * the previous text; any other string is rendered as HTML.
	 */
	public void setHeading(boolean doShowHeading, String heading) {
		TextView headingView = (TextView)findViewById(R.id.comment_review_heading_text);
		if (headingView != null) {
			headingView.setVisibility(doShowHeading ? View.VISIBLE : View.GONE);
			if (heading != null && heading.trim().length() > 0) {
				headingView.setText(Html.fromHtml(heading));
			}
		}
	}


	protected abstract String getMoreButtonTitle(int count);

	/**
	 * With show true, this shows the button with the subclass title for mTotalItemsCount and adds
	 * bottom padding. It also fills avatars: two or more travelers go to the horizontal list,
	 * exactly one goes to the single image view, and null or empty shows none. With show false, it
	 * hides the button and removes the padding. Nothing changes if the text view or the component
	 * root is missing.
	 */
	public void showMoreButton(boolean show, List<UserModel> travelers) {
		View buttonLayout = findViewById(R.id.show_more_button);
		TextView moreTextView = (TextView)findViewById(R.id.show_more);
		View commentAndReviewComponent = findViewById(R.id.comment_and_review_component);

		if (moreTextView != null && commentAndReviewComponent != null) {
			if (show) {
				moreTextView.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.VISIBLE);
				
				String title = getMoreButtonTitle(mTotalItemsCount);

				moreTextView.setText(title);
				commentAndReviewComponent.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.commentReviewBottomPadding));

				if (travelers != null && travelers.size() > 1) {
					HorizontalListView travelerList = (HorizontalListView) commentAndReviewComponent.findViewById(R.id.travelers_list);
					updateTravelers(travelers, travelerList);
				} else if (travelers != null && travelers.size() > 0) {

					ImageView userImage = (ImageView) findViewById(R.id.list_item_user_image);
					if(userImage != null) {
						UserModel traveler = travelers.get(0);
						
						String userImageUrl = traveler.getImage();
						ImageDownloader.Download download = new ImageDownloader.Download(userImage, userImageUrl);
						download.placeholderDrawable = userImage.getContext().getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
						download.width = userImage.getMeasuredWidth();
						download.height = userImage.getMeasuredHeight();
						download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
						download.roundCornerRadius = (userImage.getContext().getResources().getDimensionPixelSize(R.dimen.avatarSmall));
						if (traveler != null) {
							download.localFile = traveler.toLocalFile(traveler.getImage());
						}

						StayApplication.mImageDownloader.download(download);
						userImage.setVisibility(View.VISIBLE);
					}
				}
			} else {
				moreTextView.setVisibility(View.GONE);
				buttonLayout.setVisibility(View.GONE);
				commentAndReviewComponent.setPadding(0, 0, 0, 0);
			}
		}
	}


	/**
	 * Reuses the list's adapter when it has one and only swaps its data, so repeated calls don't
	 * rebuild it. An existing adapter is cast to TravelerImagesAdapter. A new adapter gets square
	 * images, with both sides from one dimension.
	 */
	protected void updateTravelers(List<UserModel> travelers, HorizontalListView travelerList) {		

		if(travelerList != null) {
			travelerList.setVisibility(VISIBLE);
			
			ListAdapter existingAdapter = travelerList.getAdapter();

			if(existingAdapter == null) {
				Point size = new Point(getResources().getDimensionPixelSize(R.dimen.reviewerItemImageHeight),getResources().getDimensionPixelSize(R.dimen.reviewerItemImageHeight));
				ListAdapter adapter = new TravelerImagesAdapter(getContext(), travelers, size, R.layout.traveler_gallery_image_small);
				travelerList.setAdapter(adapter);	
			} else {
				((TravelerImagesAdapter)existingAdapter).set(travelers);
			}

			travelerList.setFocusable(false);			
		}
	}

	/**
	 * Rebuilds the rows from scratch and makes the component visible. Items whose remarks are
	 * blank after trimming get no row and don't count toward mMaxDisplayedItemsCount. For example,
	 * with a limit of 2 and remarks "a", " ", "b", "c", rows are made for "a" and "b" and the loop
	 * stops at "c".
	 */
	protected void displayItems(List<CommentRatingModel> items) {
		LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.review_list);
		if (reviewLayout != null) {
			reviewLayout.removeAllViews();
		}

		showComponent(true);

		int itemWidth = Utils.displayWidth(getContext())/3;
		// Whether row images may be downloaded is checked once for this component's city and
		// passed to every row.
		boolean shouldDownloadImages = ContentManager.getInstance().isSyncEnabled(mCityID, false);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int count = 0;
		for (CommentRatingModel item : items) {
			// Checked before each item, so the loop stops as soon as count reaches a positive
			// limit.
			boolean breakIf = (mMaxDisplayedItemsCount > 0 && mMaxDisplayedItemsCount == count);
			if (breakIf) {
				break;
			}

			if (item.getRemarks().trim().length() > 0) {
				count++;
				View layout = inflater.inflate(R.layout.comment_adapter, null);
				if (layout != null) {
					CommentListAdapter.updateRow(layout, item, true, itemWidth, shouldDownloadImages, false, getContext());
					LinearLayout reviewList = (LinearLayout)findViewById(R.id.review_list);
					if (reviewList != null) {
						reviewList.addView(layout);

						View commentBubble = layout.findViewById(R.id.comment_bubble_layout);
						if (commentBubble != null) {
							View commentImage = layout.findViewById(R.id.comment_image);
							if(commentImage != null) {
								// Avatar clicks go to the subclass's onClick, with the comment's
								// creator as the view tag.
								commentImage.setOnClickListener(this);
								commentImage.setTag(item.getCreatedBy());
							}


							// Bubble clicks go to CommentListAdapter's shared handler rather than
							// to this component's onClick.
							commentBubble.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									CommentListAdapter.onCommentBubbleClick(v);
								}

							});
						}
					}
				}
			}
		}
	}

}
