package com.solrebex.adapters;

import android.content.Context;
import android.text.format.Time;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.UserModel;

import java.util.List;

/**
 * Binds comment rows and keeps each position's remarks expansion across row recycling.
 */
public class CommentListAdapter extends ArrayAdapter<CommentRatingModel> {

    private static final int COLLAPSED_MAX_LINE_COUNT = 4;
    private static final int EXPANDED_MAX_LINE_COUNT = 10;

    private final int mImageWidth;
    private final boolean mImageSyncEnabled;
    private SparseBooleanArray mExpanded = new SparseBooleanArray();

    public CommentListAdapter(Context context, int textViewResourceId, List<CommentRatingModel> objects,  boolean imageSyncEnabled) {
        super(context, textViewResourceId, objects);
        // Avatar width is a third of the display, e.g. 1080 px gives 360 px.
        mImageWidth = Utils.displayWidth(context) / 3;
        mImageSyncEnabled = imageSyncEnabled;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.comment_adapter,null);
        }
        if(row != null){
            // The position is stored as the row's tag on every bind, so the click listener can
            // read the position the recycled row currently shows.
            row.setTag(position);

            // Positions never tapped default to collapsed.
            boolean isExpanded = mExpanded.get(position, false);
            // update user image, comment time and expansion state of the row
            CommentRatingModel comment = getItem(position);
            updateRow(row, comment, false, mImageWidth, mImageSyncEnabled, isExpanded, getContext());

            // toggle the remarks expansion and remember it for this position
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the visible line limit first, using the state held in the row's
                    // expanded tag. The map below keeps that state so a rebind of this position
                    // restores it.
                    onCommentBubbleClick(v);

                    // Read from the tag rather than the enclosing parameter, so the toggle follows
                    // whatever position the row holds when tapped.
                    Integer position = (Integer)v.getTag();
                    if(position != null && position >= 0){
                        mExpanded.put(position, !mExpanded.get(position, false));
                    }
                }
            });
        }
        return row;
    }

    // updates the image/comment-time/user-name of a row and sets the remarks expansion state
    public static void updateRow(View row, CommentRatingModel comment, boolean isReview,
            int imageWidth, boolean imageSyncEnabled, boolean isExpanded, Context context) {
        ImageView image = (ImageView)row.findViewById(R.id.comment_image);
        TextView time = (TextView)row.findViewById(R.id.comment_time);
        TextView commenter = (TextView) row.findViewById(R.id.comment_commenter);
        TextView remarks = (TextView) row.findViewById(R.id.comment_remarks);
        TextView commenterTag = (TextView)row.findViewById(R.id.comment_commenter_tag);

        RelativeLayout userImageContainer = (RelativeLayout) row.findViewById(R.id.user_image_outline);

        UserModel user;
        String createdByID = comment.getCreatedBy();
        // for reviews, update the comment block to show commenter name and user tagline
        if(isReview && createdByID != null && createdByID.length() > 0) {
            // check if commenter's profile's present
            user = ContentManager.getInstance().getFriendBlocking(createdByID);

            // turn off time display for reviews. show user name and profile in comment block
            time.setVisibility(View.GONE);
            if (user != null) {
                String name = user.getBrandName();
                // A blank brand name falls back to the full name. A non-blank one also shows the
                // trusted badge.
                if (name.trim().length() == 0) {
                    name = user.getFullName();
                } else {
                    View trustedBadge = row.findViewById(R.id.comment_trusted_badge);
                    trustedBadge.setVisibility(View.VISIBLE);
                }
                commenter.setText(name);

                String tagline = user.getTagline();
                // A blank tagline hides the tag line instead of showing empty text.
                if (tagline.trim().length() == 0) {
                    commenterTag.setVisibility(View.GONE);
                } else {
                    commenterTag.setText(tagline);
                }
            }
        }
        else{
            // for comments, show just comment text and fuzzy date
            user = ContentManager.getInstance().getFriendBlocking(comment.getUserID());

            // set the commenter name/tag
            commenter.setText(comment.getCommenter());
            // Plain comments never show the commenter tag.
            commenterTag.setVisibility(View.GONE);

            // set comment date field
            Time now = new Time();
            now.setToNow();
            // An unparseable or out-of-int-range createdAt leaves created at 0.
            long created = 0;
            try {
                created = Integer.parseInt(comment.getCreatedAt());
            } catch(NumberFormatException e) {}
            // createdAt is compared as epoch seconds. For example, now = 1,000,000,000,000 ms
            // gives 1,000,000,000 s, and with created = 999,996,400 fuzzyTime gets 3600.
            time.setText(Utils.fuzzyTime(context, now.toMillis(false)/1000 - created));
        }

        // set the user profile pic if it exists
        if(user != null){
            String userImageUrl = user.getImage();

            ImageDownloader.Download download = new ImageDownloader.Download(image, userImageUrl);
            download.placeholderDrawable = context.getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
            download.width = image.getMeasuredWidth();
            download.height = image.getMeasuredHeight();
            // The avatar may be fetched over the network only when the caller allows image sync
            // and ContentManager's sync setting allows it.
            download.networkAllowed = imageSyncEnabled && ContentManager.getInstance().isSyncEnabled(null, false);
            download.roundCornerRadius = context.getResources().getDimensionPixelSize(R.dimen.avatarMedium);
            download.localFile = (user != null) ? user.toLocalFile(userImageUrl) : "";

            StayApplication.mImageDownloader.download(download);
            userImageContainer.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the avatar's space, so the name and remarks stay
            // aligned with rows that have an avatar.
            userImageContainer.setVisibility(View.INVISIBLE);
        }

        // remarks text
        remarks.setText(comment.getRemarks());

        // update comment bubble height
        setRemarksExpanded(row, isExpanded);
    }


    /**
     * callback when comment bubble content is clicked, handles show more/less
     * @param v parent view for click
     */
    public static void onCommentBubbleClick(View v) {
        // show more/less line counts on tap
        Boolean actuallyExpanded = (Boolean)v.getTag(R.id.COMMENT_ADAPTER_EXPANDED_TAG);
        // A missing tag counts as collapsed, so the first tap expands.
        boolean isExpanded = actuallyExpanded != null && actuallyExpanded.booleanValue();
        setRemarksExpanded(v, !isExpanded);
    }

    /**
     * Collapsed shows 4 lines and expanded shows 10, so longer remarks stay cut even when
     * expanded. With a null container or no remarks view, nothing changes and no tag is written.
     */
    private static void setRemarksExpanded(View container, boolean setExpanded) {
        if(container != null) {
            TextView remarksView = (TextView)container.findViewById(R.id.comment_remarks);
            if(remarksView != null) {
                if(setExpanded) {
                    remarksView.setMaxLines(EXPANDED_MAX_LINE_COUNT);
                    container.setTag(R.id.COMMENT_ADAPTER_EXPANDED_TAG, true);
                }
                else {
                    remarksView.setMaxLines(COLLAPSED_MAX_LINE_COUNT);
                    container.setTag(R.id.COMMENT_ADAPTER_EXPANDED_TAG, false);
                }
            }
        }
    }

}
