/*
 * Holds one installed Platform and one Storage in static fields, and forwards every static query
 * and scheduling call to the installed Platform's abstract methods. install must run before any of
 * those calls, since they dereference current. install replaces both fields together, so passing
 * null storage clears it.
 */
package unnamed;

public abstract class Platform {

    private static Platform current = null;
    private static Storage storage = null;

    public static void install(Platform platform, Storage driver) {
        current = platform;
        storage = driver;
    }

    /**
     * Stays null until install is given a non-null driver.
     */
    public static Storage getStorage() {
        return storage;
    }

    public static String getDeviceId() {
        return current.queryDeviceId();
    }

    public static String getPlatformName() {
        return current.queryPlatformName();
    }

    public static String getAppName() {
        return current.queryAppName();
    }

    public static float getDensity() {
        return current.queryDensity();
    }

    public static boolean hasMultitouch() {
        return current.queryMultitouch();
    }

    // Utility functions:
    public static void postToMainThread(Runnable r) {
        // The implementation decides which thread runs r; DeviceInfo posts it to its Handler.
        current.postImpl(r);
    }

    public static void runInBackground(Runnable r) {
        current.backgroundImpl(r);
    }

    public static void postDelayed(Runnable r, long delay) {
        current.postDelayedImpl(r, delay);
    }

    // Abstract methods (specific to each platform):
    abstract String queryDeviceId();

    abstract String queryPlatformName();

    abstract String queryAppName();

    abstract float queryDensity();

    abstract boolean queryMultitouch();

    abstract void postImpl(Runnable r);

    abstract void backgroundImpl(Runnable r);

    abstract void postDelayedImpl(Runnable r, long delay);
}
