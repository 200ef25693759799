package com.solrebex;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import com.solrebex.content.ContentManager;
import com.solrebex.notifications.CityDownloadNotification;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the data-layer tests that use the servers. Robolectric makes a new application for each test, but the
 * support library's LocalBroadcastManager (and the download notification) are process-wide singletons that would
 * keep the first test's context and the receivers of earlier tests' content managers: point it at this test's
 * application, drop all receivers, and register this app's content manager again.
 */
public abstract class DataTest extends ServerTest {
    @Before
    public void isolate() throws Exception {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (Field f : LocalBroadcastManager.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == Context.class) f.set(broadcasts, RuntimeEnvironment.getApplication());
            if (f.get(broadcasts) instanceof Map) ((Map<?, ?>) f.get(broadcasts)).clear();
            if (f.get(broadcasts) instanceof Collection) ((Collection<?>) f.get(broadcasts)).clear();
        }
        Field download = CityDownloadNotification.class.getDeclaredField("singleton");
        download.setAccessible(true);
        download.set(null, null);
        Field instance = ContentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method register = ContentManager.class.getDeclaredMethod("registerReceiver");
        register.setAccessible(true);
        register.invoke(instance.get(null));
    }
}
