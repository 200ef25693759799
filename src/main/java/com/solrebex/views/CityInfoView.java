/*
 * Shows a city's tagline and description over its secondary image used as a background. setCity
 * does nothing unless the city and both text views are present; the image loads only when the
 * background view exists.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.models.CityModel;

public class CityInfoView extends FrameLayout {

    private static final int LAYOUT = R.layout.city_info_view;
    private ImageView cityBackground;
    private TextView tagLine;
    private TextView description;

    public CityInfoView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        cityBackground = (ImageView)findViewById(R.id.city_background);
        tagLine = (TextView)findViewById(R.id.city_tag_line);
        description = (TextView)findViewById(R.id.city_description);
    }

    /**
     * A null city leaves the previous content in place. Unlike CityCardView, which passes the card
     * width and height, this passes -1 for both sizes and always passes true for the sync flag,
     * along with the remote URL and its local path.
     */
    public void setCity(CityModel city) {
        if (city != null && tagLine != null && description != null) {
            tagLine.setText(city.getTagline());
            description.setText(city.getDescription());

            if (cityBackground != null) {
                String cityBackgroundUrl = city.getSecondaryImage();
                String cityLocalImageUrl = city.toLocalFile(city.getSecondaryImage());
                StayApplication.mImageDownloader.download(cityBackgroundUrl, cityBackground, true, R.drawable.placeholder_cityimage, 0, cityLocalImageUrl, -1, -1, true, false);
            }
        }
    }
}
