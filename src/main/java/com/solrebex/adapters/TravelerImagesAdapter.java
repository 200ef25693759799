/*
 * Shows at most DISPLAY_MAX_TRAVELLERS traveller avatars. When there are at least that many
 * travellers, the last slot shows a count of the rest instead of an image. The constructor trims
 * the list and works out the hidden count. getView then inflates or reuses a row, and updateView
 * either loads the avatar through the shared image downloader or shows the count.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.UserModel;

import java.util.List;

public class TravelerImagesAdapter extends BaseListAdapter<UserModel> {
	private int mTotalTravellers = 0;
	private int mHiddenTravellers = 0;

	/**
	 * Public and non-final, so changing it affects every instance's trimming and last-slot check.
	 */
	public static int DISPLAY_MAX_TRAVELLERS = 4;

	private final LayoutInflater mLayoutInflater;
	private Point mSize;
	private int mLayout = 0;

	public TravelerImagesAdapter(Context context, List<UserModel> list, Point size, int layoutID) {
		super(context, list);

		mTotalTravellers = list.size();
		// Counts travellers not shown as images: with 6 travellers, 6 - 4 + 1 = 3, since slots 0
		// to 2 show images and slot 3 shows 3. The value is negative below four travellers but is
		// only displayed when the total is at least four.
		mHiddenTravellers = mTotalTravellers - DISPLAY_MAX_TRAVELLERS + 1;
		// subList returns a view backed by the caller's list, not a copy.
		List<UserModel> travellers = mTotalTravellers >= DISPLAY_MAX_TRAVELLERS ? list.subList(0, DISPLAY_MAX_TRAVELLERS) : list;
		set(travellers);
		mSize = size;
		mLayoutInflater = LayoutInflater.from(context);
		mLayout = layoutID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView(position, parent);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		TextView count = (TextView) convertView.findViewById(R.id.total_count);
		updateView(position, image, count);
		return convertView;
	}

	// Creates a new view from the configured layout
	protected View createView(int position, ViewGroup parent) {
			return mLayoutInflater.inflate(mLayout, parent, false);
	}

	// Shows either the traveller's image or, on the last slot, the count of hidden travellers
	protected void updateView(int position, ImageView image, TextView count) {
		if (image != null && count != null) {
			// True only for the final slot (position 3 with a limit of 4) and only when the list
			// was trimmed.
			if (position + 1 >= DISPLAY_MAX_TRAVELLERS && DISPLAY_MAX_TRAVELLERS <= mTotalTravellers) {
				image.setVisibility(View.GONE);
				count.setVisibility(View.VISIBLE);
				count.setText(count.getContext().getString(R.string.traveller_total_count, mHiddenTravellers));
			} else {
				count.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				updateUserImage(image, getItem(position));
			}
		}
	}

	protected void updateUserImage(ImageView imageView, UserModel userModel) {

		// A null user gets an empty URL and no local file.
		String userImageUrl = "";
		if (userModel != null) {
			userImageUrl = userModel.getImage();
		}

		ImageDownloader.Download download = new ImageDownloader.Download(imageView, userImageUrl);
		download.placeholderDrawable = imageView.getContext().getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
		download.width = mSize.x;
		download.height = mSize.y;
		// Network fetching follows the content manager's sync setting.
		download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
		download.roundCornerRadius = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.avatarSmall);
		if (userModel != null) {
			download.localFile = userModel.toLocalFile(userModel.getImage());
		}
		StayApplication.mImageDownloader.download(download);
	}
}
