/*
 * Wraps another Storage so that loadResource goes through a fim.io.http.ResourceCache built over
 * that same driver, while HTTP, file and preference calls are passed straight to the driver.
 * Construction calls Platform.getDensity, so a Platform must already be installed.
 */
package unnamed;

import android.content.Context;

import fim.io.http.HttpResponse;

import java.io.IOException;

public class CachedStorage implements Storage {

    private Storage mRawDriver;
    private fim.io.http.ResourceCache mHttpCache;

    public CachedStorage(Storage rawDriver, Context context) {
        mRawDriver = rawDriver;
        // Maximum age of 20 days in milliseconds: 20 × 86,400,000 = 1,728,000,000.
        long maxAge = 20L * 24 * 60 * 60 * 1000;
        // The cast truncates, so a density of 325.5 becomes 325.
        int density = (int) Platform.getDensity();
        mHttpCache = new fim.io.http.ResourceCache(rawDriver, maxAge, density);
        // The base URL is the app setting map_resource_url.
        mHttpCache.setBaseUrl(context.getString(context.getResources().getIdentifier("map_resource_url", "string", context.getPackageName())));
    }

    /**
     * Hands the URL to the same setBaseUrl call that the constructor uses.
     */
    public void addServer(String baseUrl) {
        mHttpCache.setBaseUrl(baseUrl);
    }

    @Override
    public HttpResponse httpGet(String path) throws IOException, SecurityException {
        return mRawDriver.httpGet(path);
    }

    @Override
    public byte[] loadResource(String path) throws IOException {
        byte[] res = null;
        // An IOException from the cache is swallowed, and the method then returns null.
        try {
            res = mHttpCache.getResource(path);
        } catch (IOException e) {
        }

        return res;
    }

    @Override
    public void writeFile(String path, byte[] payload) throws IOException {
        mRawDriver.writeFile(path, payload);
    }

    @Override
    public byte[] readFile(String path) throws IOException {
        return mRawDriver.readFile(path);
    }

    @Override
    public void putPreference(String key, String value) {
        mRawDriver.putPreference(key, value);
    }

    @Override
    public String getPreference(String key) {
        return mRawDriver.getPreference(key);
    }
}
