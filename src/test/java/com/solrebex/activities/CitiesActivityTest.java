package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CitiesActivityTest extends ServerTest {
    /** Job 1: the launcher, started from the manifest's launcher intent, lists the server's cities and caches them. */
    @Test
    public void launcherListsTheServersCities() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(CitiesActivity.class.getName(), launch.getComponent().getClassName());
        CitiesActivity activity = Robolectric.buildActivity(CitiesActivity.class, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        waitFor("the city rows", () -> {
            names.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.cityitem_name);
                if (name != null) names.add(name.getText().toString());
            }
            return names.size() >= 2;
        });
        assertEquals(List.of("Brugge", "Salzburg"), names);
        String cached = Utils.readStringFromFile(activity, ContentManager.CITIES_FILE);
        assertTrue(cached.contains("Brugge") && cached.contains("Salzburg"));
    }
}
