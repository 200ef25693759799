/*
 * Shows a city card with an image, name, tagline and an offline status line. setCity refreshes the
 * card in three steps. It resizes the inner frame from CityCardSettings, loads the thumbnail
 * through the app-wide image downloader at the card size, and sets the status line from the city's
 * offline flag or from ContentManager's download state. Settings must be present before setCity,
 * because the refresh reads them.
 */
package com.solrebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.components.AspectRatioFrameLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;

public class CityCardView extends AspectRatioFrameLayout {

    private static final int LAYOUT = R.layout.city_card_view;

    private ImageView cityImage;
    private TextView cityName;
    private TextView cityTagLine;
    private TextView offline;
    private RelativeLayout frame;
    private CityModel city;
    private CityCardSettings settings;

    public CityCardView(Context context, CityCardSettings details) {
        super(context);
        setSettings(details);
        init(context);
    }

    /**
     * Used when the view is inflated from XML; settings stay null here, so setSettings must be
     * called before setCity.
     */
    public CityCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setSettings(CityCardSettings details) {
        this.settings = details;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        cityImage = (ImageView)findViewById(R.id.city_image);
        cityName = (TextView)findViewById(R.id.city_name);
        cityTagLine = (TextView)findViewById(R.id.city_tag_line);
        offline = (TextView)findViewById(R.id.city_offline);
        frame = (RelativeLayout)findViewById(R.id.city_card_layout);
    }

    /**
     * A null model is stored but leaves the displayed content as it was.
     */
    public void setCity(CityModel model) {
        this.city = model;
        if (city != null)
            updateView();
    }

    protected void updateView() {
        updateFrame();
        updateCityImage();
        this.cityName.setText(this.city.getName());
        this.cityTagLine.setText(this.city.getTagline());

        // The line shows only when the city is stored offline or is being downloaded; being stored
        // offline wins, so a city that is both shows the available-offline text.
        if (this.city.getAvailableOffline() || ContentManager.getInstance().isDownloadingCity(this.city.getID())) {
            this.offline.setVisibility(VISIBLE);
            if (this.city.getAvailableOffline())
                this.offline.setText(R.string.available_offline);
            else
                this.offline.setText(R.string.downloadbar_update_button_downloading);
        } else {
            this.offline.setVisibility(GONE);
        }
    }

    /**
     * The frame is resized only when both dimensions are positive; if either is zero, the layout's
     * own size stays.
     */
    protected void updateFrame() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.frame.getLayoutParams();
        if (this.settings.cardHeight > 0 && this.settings.cardWidth > 0) {
            lp.width = this.settings.cardWidth;
            lp.height = this.settings.cardHeight;
            this.frame.setLayoutParams(lp);
        }
    }

    /**
     * Passes both the remote thumbnail URL and its local file path, the card size from the
     * settings and the settings' sync flag to the shared downloader.
     */
    protected void updateCityImage() {
        int placeholderID = R.drawable.placeholder_citiesitemsimple;
        StayApplication.mImageDownloader.download(this.city.getThumbnail(), this.cityImage, true, placeholderID, 0, this.city.toLocalFile(this.city.getThumbnail()), settings.cardWidth, settings.cardHeight, settings.imageSyncEnabled, false);
    }

    /**
     * The fields are package-private and read directly by CityCardView. The card size stays at 0
     * until setCardSize is called, and 0 leaves the frame's layout size alone.
     */
    public static class CityCardSettings {
        boolean imageSyncEnabled;
        int cardHeight;
        int cardWidth;

        public CityCardSettings(boolean sync) {
            this.imageSyncEnabled = sync;
        }

        public void setCardSize(int width, int height) {
            cardWidth = width;
            cardHeight = height;
        }
    }
}
