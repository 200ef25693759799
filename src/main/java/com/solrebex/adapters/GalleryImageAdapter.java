/*
 * Pages a list of ImageModel entries in a ViewPager, one gallery_item view per image, loading each
 * picture through the shared image downloader from either a local path or a remote URL. getView
 * inflates or reuses the page, sets the next-photo arrow and then calls updateImage. updateImage
 * tags the image view with its position and makes this adapter its click and long-click handler.
 * onClick and onLongClick read that position tag back, either to notify the weakly held listeners
 * or to move the pager forward. Listeners must be registered once the adapter holds images,
 * because the setters ignore them on an empty list.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.components.PagerContainer;
import com.solrebex.models.ImageModel;

import java.lang.ref.WeakReference;
import java.util.List;

public class GalleryImageAdapter extends BasePagerAdapter<ImageModel> implements PagerContainer.OnPageScrolled, View.OnClickListener, View.OnLongClickListener {

    /**
     * Held weakly so the adapter does not keep the listener alive; once the reference is cleared,
     * clicks are simply not reported.
     */
    private WeakReference<ImageClickListener> mListener = null;
    private ViewPager mPager;
    private final int imageWidth;
    private final boolean mImageSyncEnabled;
    private final String mCityID;
    private final boolean mShowCaption;
    private final int mPlaceholderResID;
    private final boolean mShowPositionArrowIndicator;
    
    private WeakReference<ImageLongClickListener> mLongClickedListener = null;
    
    public interface ImageClickListener {
        public void onImageClicked(String id);
    }
    
    public interface ImageLongClickListener {
        public void onImageLongClicked(ImageModel image);
    }

    /**
     * Ignored while the adapter is empty, so a listener passed before images are loaded is never
     * stored and has to be set again afterwards.
     */
    public void setImageClickListener(ImageClickListener imageClickListener) {
        // we need to make sure that there are images to load before setting the listener on the adapter
        if(this.getCount() > 0)
            mListener = new WeakReference<GalleryImageAdapter.ImageClickListener>(imageClickListener);
    }
    
    public void setImageLongClickListener(ImageLongClickListener imageLongClickListener) {
        // we need to make sure that there are images to load before setting the listener on the adapter
        if(this.getCount() > 0){
            mLongClickedListener = new WeakReference<GalleryImageAdapter.ImageLongClickListener>(imageLongClickListener);
        }
    }

    public GalleryImageAdapter(Context context, List<ImageModel> objects, ViewPager pager, int textViewResourceId,
            String cityID, boolean imageSyncEnabled, boolean showCaption, int placeholderResID, boolean showNextArrow) {
        super(context, objects);
        mPager = pager;
        // Every page's image is requested at the full display width.
        imageWidth = Utils.displayWidth(context);
        mImageSyncEnabled = imageSyncEnabled;
        mCityID = cityID;
        mShowCaption = showCaption;
        mPlaceholderResID = placeholderResID;
        mShowPositionArrowIndicator = showNextArrow;
    }

    @Override
    public boolean onLongClick(View view) {
        // The tag is the page position set by updateImage; views without a tag are ignored, yet
        // the long click is still reported as consumed by returning true.
        if(view != null && view.getTag() != null){
            switch(view.getId()){
            case R.id.gallery_item_image:{
                if(mLongClickedListener != null){
                    ImageLongClickListener listener = mLongClickedListener.get();
                    if(listener != null){
                        // Parses the tag back to an int so the listener receives the ImageModel at
                        // that position.
                        listener.onImageLongClicked(getImage(Integer.parseInt(view.getTag().toString())));
                    }
    
                }
            }
            break;
            }
        }
        return true;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, null);
        }
        // A position beyond the current list leaves the row unbound and returns it as is.
        if(getCount() > position) {
            // show next-photo indicator for first photo
            View rightIndicator = row.findViewById(R.id.image_right_indicator);
            if(mShowPositionArrowIndicator && rightIndicator != null) {
                rightIndicator.setTag(position);
                rightIndicator.setVisibility(View.GONE);
                // Only page 0 of a gallery with at least two images shows the arrow; every other
                // page hides it, which also resets a recycled view that showed it before.
                if(getCount() > 1 && position == 0) {
                    rightIndicator.setOnClickListener(this);
                    rightIndicator.setVisibility(View.VISIBLE);
                }
            }
            
            updateImage(row, position);
        }

        return row;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void setCurrentImage(int position){
        if(position >= 0 && position <= getCount()) {
            mPager.setCurrentItem(position);
        }
    }
    
    public ImageModel getImage(int position) {
        return this.get(position);
    }
    

    protected void updateImage(View view, int position){
        ImageView galleryImage = (ImageView)view.findViewById(R.id.gallery_item_image);
        ImageModel image = this.get(position);
        if(galleryImage != null && image != null) {
            galleryImage.setTag(position);
            galleryImage.setOnClickListener(this);
            galleryImage.setOnLongClickListener(this);
            
            // Local images use their stored path both as source and as cache file; remote images
            // are cached under a file name built from the URL and the city ID.
            String imageUrl = image.isLocalFile() ? image.getImageLocalPath() : image.getImage();
            String localFile = image.isLocalFile() ? image.getImageLocalPath() : image.toLocalFile(image.getImage(), mCityID);
            StayApplication.mImageDownloader.download(imageUrl, galleryImage,
                    false, mPlaceholderResID, 0, localFile, imageWidth, -1, mImageSyncEnabled, false);
            
            TextView caption = (TextView)view.findViewById(R.id.gallery_item_caption);
            if(caption != null) {
                // Example: the third of 10 images with caption Beach gives "3 of 10: Beach"; the
                // text is set even when the caption is hidden.
                String text = (position + 1) + " of " + getCount() + ": " + image.getCaption();
                caption.setText(text);
                caption.setVisibility(mShowCaption ? View.VISIBLE : View.GONE);
            }
            // show image credits if any
            TextView creditText = (TextView) view.findViewById(R.id.credit_text);
            if(creditText != null) {
                if(image.hasCreditText()) {
                    creditText.setVisibility(View.VISIBLE);
                    creditText.setText(image.getCreditText());
                }
                else {
                    creditText.setVisibility(View.GONE);
                }
            }


        }
    }


    @Override
    public void onClick(View view) {
        if(view != null && view.getTag() != null){
            // Both clickable views carry an Integer position tag, so the cast holds for either
            // case.
            int page = (Integer) view.getTag();

            switch(view.getId()){
            case R.id.gallery_item_image:{
                if(mListener != null){
                    ImageClickListener listener = mListener.get();
                    if(listener != null){
                        // The listener receives the page position as a string, not an ID read from
                        // the model.
                        listener.onImageClicked(view.getTag().toString());
                    }

                }
            }
            break;
            case R.id.image_right_indicator:
                // For the arrow on page 0 of a 2-image gallery, 0 < 1, so the pager moves to page
                // 1; the last page never advances.
                if(page < getCount() - 1) {
                    mPager.setCurrentItem(page + 1);
                }
            }
        }
    }
}
