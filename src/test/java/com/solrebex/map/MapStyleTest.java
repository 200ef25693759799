/*
 * Loads city 2's map provider through StayApplication and walks the styles in its server info. The
 * water, park and primary-road colours must be MapStyle's, and among the styles with layerType 4
 * only the one named Transport may be enabled. Icon PNGs loaded through Platform storage must come
 * at the width that fits the configured screen density.
 */
package com.solrebex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.obnolin.mapkit.dataproviders.AbstractDataProvider;
import com.solrebex.ServerTest;
import com.solrebex.StayApplication;
import fim.inMAP.Style;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import unnamed.Platform;

/** Map style and icons: the app's MapStyle recolours the map file's styles and keeps only the Transport icons; icons come from the resource server. */
public class MapStyleTest extends ServerTest {
    @Test
    public void appStyleIsAppliedAndIconsAreFetched() throws Exception {
        StayApplication app = (StayApplication) RuntimeEnvironment.getApplication();
        AbstractDataProvider provider = (AbstractDataProvider) app.getMapProviderBlocking("2");
        // checked counts every style, not just the ones matched, so the bound of 14 only checks
        // the list's length.
        int checked = 0;
        for (Style style : provider.getCurrentServerInfo().styles) {
            if (style.name.equals("water")) assertEquals(MapStyle.COLOR_WATER, style.areaColor);
            if (style.name.equals("park")) assertEquals(MapStyle.COLOR_PARK, style.areaColor);
            // Only the last entry of lineColors is compared with the inner road colour.
            if (style.name.equals("primary")) assertEquals(MapStyle.COLOR_MEDIUMROAD_INNER, style.lineColors[style.lineColors.length - 1]);
            // The style name is the assertion message, so a failure names the style.
            if (style.layerType == 4) assertEquals(style.name, style.name.equals("Transport"), style.enabled);
            checked++;
        }
        assertTrue(checked >= 14);
        byte[] png = Platform.getStorage().loadResource("i10.png");
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        // At the default density the icon is 24 px wide; the xhdpi test below expects twice that.
        assertEquals(24, icon.getWidth());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void iconsOfTheScreenDensityAreFetched() throws Exception {
        byte[] png = Platform.getStorage().loadResource("i10.png");
        assertEquals(48, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth()); // i10_2x.png
    }
}
