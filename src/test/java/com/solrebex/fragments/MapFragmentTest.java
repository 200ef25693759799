package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.Point;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.components.StayMapView;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class MapFragmentTest extends ServerTest {
    static StaySingleFragmentActivity open(String city, String place) {
        ContentManager.getInstance().fetchAllCities(null);
        waitFor("the cities", () -> ContentManager.getInstance().getCity(city) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaySingleFragmentActivity.class)
                .putExtra("com.solrebex.fragment_canonical_name", MapFragment.class.getCanonicalName())
                .putExtra("com.solrebex.city_id", city).putExtra("com.solrebex.place_id", place);
        return Robolectric.buildActivity(StaySingleFragmentActivity.class, intent).setup().get();
    }

    static StringBuilder texts(View view, StringBuilder into) {
        if (view instanceof TextView) into.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    @Test
    public void cityMap() {
        StaySingleFragmentActivity activity = open("1", null);
        StayMapView map = (StayMapView) activity.findViewById(R.id.map);
        System.out.println("size " + map.getWidth() + "x" + map.getHeight() + " pos " + map.getPosition().latitude + "," + map.getPosition().longitude + " scale " + map.getScale() + " providers " + map.getProviders());
        System.out.println("texts " + texts(activity.getWindow().getDecorView(), new StringBuilder()));
        for (int i = 0; i < map.getChildCount(); i++) System.out.println(" child " + map.getChildAt(i));
        com.solrebex.activities.ChangeLocationActivityTest.glFrame(map);
        waitFor("tiles", () -> { com.solrebex.activities.ChangeLocationActivityTest.glFrame(map); return false; });
    }
}
