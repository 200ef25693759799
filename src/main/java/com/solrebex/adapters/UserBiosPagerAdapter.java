/*
 * Fills pager pages with a bio card for each guide's owner: a display name (brand name, or the
 * first name if that is blank), a tagline, and the about text flattened onto one line. Each text
 * view is hidden when its value is null or empty. A "show guide" button, if the layout has one,
 * passes the guide bound to that card to the supplied listener.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;

import java.util.List;

public class UserBiosPagerAdapter extends BasePagerAdapter<GuideModel> {

    private OnItemClickListener<GuideModel> mListener;

    public UserBiosPagerAdapter(Context context, List<GuideModel> list, OnItemClickListener<GuideModel> listener) {
        super(context, list);
        mListener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {

        UserBioView v;
        if (view == null) {
            v = new UserBioView(getContext());
        } else {
            // Assumes any recycled view was created by this adapter, or the cast fails.
            v = (UserBioView) view;
        }
        v.setGuide(get(position));
        return v;
    }

    private class UserBioView extends FrameLayout implements View.OnClickListener {
        private static final int LAYOUT = R.layout.local_expert_bio_view;

        private TextView name;
        private TextView tag;
        private TextView bio;
        private GuideModel mGuide;

        public UserBioView(Context context) {
            super(context);
            init(context);
        }

        protected void init(Context context) {
            LayoutInflater.from(context).inflate(LAYOUT, this, true);

            name = (TextView) findViewById(R.id.expert_name);
            tag = (TextView) findViewById(R.id.expert_tag);
            bio = (TextView) findViewById(R.id.expert_bio);
            Button showGuide = (Button) findViewById(R.id.show_guide);
            if( showGuide != null) {
                showGuide.setOnClickListener(this);
            }
        }

        public void setGuide(GuideModel guide) {
            mGuide = guide;
            // Both the guide and its owner must be non-null.
            UserModel user = guide.getOwner();

            String brandName = user.getBrandName();

            if (brandName == null || brandName.length() == 0) {
                brandName = user.getFirstName();
            }

            showText(name, brandName);
            showText(tag, user.getTagline());
            showText(bio, removeNewLines(user.getAbout()));
        }

        /**
         * Flattens line breaks and whitespace runs into single spaces: "Hi\r\n\nthere  all"
         * becomes "Hi there all"; null is returned as null.
         */
        protected String removeNewLines(String message) {

            if (message != null) {
                message = message.replace("\r\n", " ");
                message = message.replace("\n", " ");
                message = message.replaceAll("\\s+", " ");
            }
            return message;
        }

        protected void showText(TextView textView, String text) {
            // Hiding rather than blanking lets the card collapse around missing fields.
            if (text == null || text.length() <= 0) {
                textView.setVisibility(GONE);
            } else {
                textView.setText(text);
                textView.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks before setGuide or without a listener are ignored.
            if (mGuide != null && mListener != null) {
                mListener.onItemClick(v, mGuide);
            }
        }
    }
}
