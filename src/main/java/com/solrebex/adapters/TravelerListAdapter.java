/*
 * Lists travellers with their full name, avatar and an invite button whose state comes from two ID
 * sets loaded once in the constructor: the guide's traveller IDs (joined) and the guide's sent
 * invites (invited). Rows are recycled through a ViewHolder stored as the view tag. The button is
 * shown only when a listener is supplied. The sets are not refreshed afterwards, so new invites or
 * joins appear only in a new adapter.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;

import java.util.HashSet;
import java.util.List;

public class TravelerListAdapter extends ArrayAdapter<UserModel> {

    private final LayoutInflater mLayoutInflater;

    private final View.OnClickListener mInviteListener;

    private final int mImageWidth;
    private final String mOwnerID;
    private final String mCityID;
    /**
     * An ID present in both sets shows as invited, because getView checks this set first.
     */
    private final HashSet<String> mInvited = new HashSet<>();
    private final HashSet<String> mJoined = new HashSet<>();


    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView status;
        TextView name;
        ImageView image;
        Button button;
    }

    public TravelerListAdapter(Context context, int resource, String ownerID, List<UserModel> travelers, String cityID, String guideID, View.OnClickListener listener) {
        super(context, resource, travelers);
        mLayoutInflater = LayoutInflater.from(context);
        mImageWidth = Utils.displayWidth(context) / 4;
        mOwnerID = ownerID;
        mCityID = cityID;
        mInviteListener = listener;
        // If the guide is not found, both sets stay empty and every row shows the plain invite
        // state.
        GuideModel model = ContentManager.getInstance().getAnyGuide(guideID);
        if (model != null) {
            mJoined.addAll(model.getTravelerIDs());
            mInvited.addAll(ContentManager.getInstance().getCacheManager().getSentInvites(guideID));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_traveler, null);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.list_item_traveler_name);
            holder.image = (ImageView) convertView.findViewById(R.id.list_item_traveler_image);
            holder.button = (Button) convertView.findViewById(R.id.list_item_traveler_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserModel item = getItem(position);
        holder.name.setText(item.getFirstName() + " " + item.getLastName());

        // Tags the button with the traveller's ID so the single shared click listener can tell
        // which traveller was tapped.
        holder.button.setTag(R.id.INVITE_FRIEND_ID_TAG, item.getID());

        if (mInviteListener != null) {
            holder.button.setOnClickListener(mInviteListener);
            holder.button.setVisibility(View.VISIBLE);
            // The selected state plus white text marks invited or joined travellers, and the
            // unselected state with blue text marks those still invitable.
            if (mInvited.contains(item.getID())) {
                holder.button.setSelected(true);
                holder.button.setText(R.string.invited);
                holder.button.setTextColor(getContext().getResources().getColor(R.color.white01));
            } else if (mJoined.contains(item.getID())) {
                holder.button.setSelected(true);
                holder.button.setText(R.string.joined);
                holder.button.setTextColor(getContext().getResources().getColor(R.color.white01));
            } else {
                holder.button.setSelected(false);
                holder.button.setText(R.string.invite);
                holder.button.setTextColor(getContext().getResources().getColor(R.color.blue));
            }
        } else {
            // Without a listener the list is read-only and the button takes no space.
            holder.button.setVisibility(View.GONE);
        }

        if (holder.image != null) {
            ImageDownloader.Download download = new ImageDownloader.Download(holder.image, item.getImage());
            download.placeholderDrawable = getContext().getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
            // Uses the image view's measured size from its last measure pass.
            download.width = holder.image.getMeasuredWidth();
            download.height = holder.image.getMeasuredHeight();
            download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
            download.roundCornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.avatarMedium);
            download.localFile = item.toLocalFile(item.getImage());
            StayApplication.mImageDownloader.download(download);
        }
        // Tags the row with the traveller ID under the PLACEID_TAG key.
        convertView.setTag(R.id.PLACEID_TAG, item.getID());
        return convertView;
    }
}
