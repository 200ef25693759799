/*
 * Supplies the Android Platform. The constructor reads the display density, a platform label, a
 * persisted random device id, the app label and multitouch support into fields, and the query
 * methods return them. initialize builds it and installs it twice: first without storage, then
 * with a CachedStorage over an AndroidStorage. Main-thread work goes through a Handler; background
 * and delayed work runs on new threads.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import fim.platform.InternalStorage;

import java.util.Random;

public class DeviceInfo extends Platform {

    private Handler handler;
    private static String platformName = "Android_Unknown";
    private static String deviceId = "Unknown";
    private static String appName = "Unknown";
    private static float density = 140;
    private boolean multitouch;

    public static void initialize(Context context) {
        DeviceInfo ctx = new DeviceInfo(context);
        // This first install is needed because the CachedStorage constructor calls
        // Platform.getDensity, which dereferences the installed platform.
        Platform.install(ctx, null);

        AndroidStorage raw = new AndroidStorage(context);
        CachedStorage services = new CachedStorage(raw, context);
        Platform.install(ctx, services);
    }

    private DeviceInfo(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(metrics);
        // Averages the horizontal and vertical dpi, so 320 and 330 give 325.
        density = (metrics.xdpi + metrics.ydpi) / 2;
        platformName = "Android[" + Build.VERSION.CODENAME + "." + Build.MANUFACTURER + "." + Build.MODEL + "]";

        try {
            // platformName is set first because generateId seeds its Random from that name's hash.
            // If the id file is missing or unreadable, a new id is generated and saved.
            if (!loadDeviceId()) {
                saveDeviceId();
            }
        } catch (Throwable t) {
            // Ignore.
        }

        try {
            // If the label resource lookup throws, the package manager's label is used instead. If
            // that also fails, appName keeps its previous value.
            appName = context.getString(context.getApplicationInfo().labelRes);
        } catch (Throwable t) {
            PackageManager pm = context.getPackageManager();
            try {
                appName = (String) pm.getApplicationLabel(
                    pm.getApplicationInfo(context.getApplicationInfo().packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore.
            }
        }

        multitouch = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
        // A Handler made with no arguments uses the constructing thread's Looper, so postImpl
        // posts to the thread that called initialize.
        handler = new Handler();
    }

    private static boolean loadDeviceId() {
        try {
            // Any throwable while reading or decoding sets deviceId to null, so the method returns
            // false.
            deviceId = new String(InternalStorage.readFile("DEVICE_DETAILS_FILENAME"));
        } catch (Throwable t) {
            deviceId = null;
        }
        return deviceId != null;
    }

    private static void saveDeviceId() {
        deviceId = null;
        if (deviceId == null) {
            deviceId = generateId(32);
        }

        byte[] payload = deviceId.getBytes();
        InternalStorage.saveFile("DEVICE_DETAILS_FILENAME", payload);
    }

    private static String generateId(int length) {
        long salt = System.currentTimeMillis() + platformName.hashCode();
        char[] chars = new char[length];
        Random generator = new Random(salt);
        for (int c = 0; c < length; c++) {
            // nextInt() % 3 ranges from -2 to 2. A result of 1 picks a digit, 2 picks an uppercase
            // letter, and 0, -1 or -2 picks a lowercase letter. Math.abs keeps each offset
            // non-negative, so -7 % 10 = -7 becomes 7.
            int rand = generator.nextInt() % 3;
            if (rand == 1) {
                chars[c] = (char) ('0' + Math.abs(generator.nextInt() % 10));
            } else if (rand == 2) {
                chars[c] = (char) ('A' + Math.abs(generator.nextInt() % 26));
            } else {
                chars[c] = (char) ('a' + Math.abs(generator.nextInt() % 26));
            }
        }
        return new String(chars);
    }

    @Override
    public String queryDeviceId() {
        return deviceId;
    }

    @Override
    public String queryPlatformName() {
        return platformName;
    }

    @Override
    public String queryAppName() {
        return appName;
    }

    @Override
    public float queryDensity() {
        return density;
    }

    @Override
    public boolean queryMultitouch() {
        return multitouch;
    }

    @Override
    public void postImpl(Runnable r) {
        handler.post(r);
    }

    @Override
    public void backgroundImpl(final Runnable r) {
        new Thread() {

            @Override
            public void run() {
                r.run();
            }
        }
        .start();
    }

    @Override
    public void postDelayedImpl(final Runnable r, final long delay) {
        // Each call starts a new thread that sleeps for delay milliseconds and then posts r
        // through the Handler. An interrupt ends the sleep early, and r is still posted.
        new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                handler.post(r);
            }
        }
        .start();
    }
}
