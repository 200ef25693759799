/*
 * Starts the app as a launcher would: it asks the package manager for the launch intent, builds
 * that activity through Robolectric's lifecycle, and waits until a shown RecyclerView has
 * children. It then prints every visible non-empty text and renders the decor view into a 720 x
 * 1280 bitmap saved as a PNG. listed and texts both walk the view tree depth-first.
 */
package com.solrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start here: `mvn -B test -Dtest=AppTour`. Starts the stand-in servers, opens the launcher activity
 * from the manifest's launcher intent, prints the texts on screen and writes target/screens/cities.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTour extends ServerTest {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent's component gives the class name, and the cast assumes that class is
        // an Activity.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                launch.getComponent().getClassName()), launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // The wait lets the main looper run until the list adapter has created rows.
        waitFor("the cities", () -> listed(root));
        System.out.println("On screen:\n" + texts(root, new StringBuilder()));
        // 720 x 1280 pixels equals the configured 360 x 640 dp at xhdpi's density of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Measure and layout give the views their sizes and positions, and draw relies on them.
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/cities.png");
        // Creates target/screens on the first run, since FileOutputStream fails when the folder is
        // missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static boolean listed(View view) {
        // The first RecyclerView met decides its own subtree without looking inside it. isShown
        // also needs every ancestor to be visible.
        if (view instanceof RecyclerView) return view.isShown() && ((RecyclerView) view).getChildCount() > 0;
        // The instanceof test in the loop condition makes leaf views return false straight away.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (listed(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    private static StringBuilder texts(View view, StringBuilder into) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return into;
        // Empty texts are skipped, so labels with no text do not add blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }
}
