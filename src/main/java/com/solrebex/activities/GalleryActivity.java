/*
 * Shows one place's images in a swipeable pager, starting at an optional position taken from an
 * intent extra, and closes when any image is tapped. On entry it clears the image downloader cache
 * and hides the action bar if one exists. The place comes from ContentManager using the city and
 * place id extras, and its image ids are resolved to models that GalleryImageAdapter pages
 * through.
 */
package com.solrebex.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.adapters.GalleryImageAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.ImageModel;
import com.solrebex.models.PlaceModel;

import java.util.List;

public class GalleryActivity extends StayActivity implements GalleryImageAdapter.ImageClickListener {


PlaceModel place;
int mStartPosition = 0;
int mTotal = 0;
	public static final String STAY_GALLERY_CURRENT_IMAGE_POSITION = "com.solrebex.gallery_current_image_position";

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	StayApplication.mImageDownloader.clearCache();
	// getSupportActionBar can be absent for this theme, so any failure here is ignored.
	try {
		getSupportActionBar().hide();
	} catch (Exception e) {
		// no action bar to hide
	}
	String placeID = getIntent().getStringExtra("com.solrebex.place_id");
	String cityID = getIntent().getStringExtra("com.solrebex.city_id");

	String currentImagePosition = getIntent().getStringExtra(STAY_GALLERY_CURRENT_IMAGE_POSITION);

	// Both ids are required; if either is missing, or the place lookup returns null, no content
	// view is set and the screen stays empty.
	if (cityID != null && placeID != null) {

		place = ContentManager.getInstance().getPlaceBlocking(cityID, placeID);
		if (place != null) {
			setContentView(R.layout.gallery);
			ViewPager gallery = (ViewPager) findViewById(R.id.venue_gallery);
			List<ImageModel> images = ContentManager.getInstance().getImages(place.getImageIDs());
			mTotal = images.size();
			// Whether images may be fetched over the network follows this city's sync setting.
			boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(cityID, false);
			GalleryImageAdapter list = new GalleryImageAdapter(this, images, gallery, android.R.layout.simple_list_item_1, cityID, imageSyncEnabled, false, R.drawable.placeholder_placedetail, false);
			list.setImageClickListener(this);
			gallery.setAdapter(list);
			// The position arrives as a string; 0 and negative values leave the pager on its first
			// page.
			if (currentImagePosition != null && Integer.parseInt(currentImagePosition) > 0)
			list.setCurrentImage(Integer.parseInt(currentImagePosition));
		}
	}
}

	@Override
	protected boolean usePreferredDeviceOrientation(){
		return false;
	}

	@Override
	public void onImageClicked(String pos) {
		finish();
	}
}
