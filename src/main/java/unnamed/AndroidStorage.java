/*
 * Implements Storage on top of an Android context: HTTP goes through fim.platform.Http, files go
 * through InternalStorage, preferences go to a private SharedPreferences file, and resources are
 * looked up as drawables of the app package. The constructor must run before loadResource, because
 * it fills the static resources and packageName fields that drawableId reads. Those statics are
 * shared by all instances, so the most recently constructed instance decides them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import fim.io.http.HttpResponse;
import fim.platform.Http;
import fim.platform.InternalStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidStorage implements Storage {

    private static Resources resources;
    private static String packageName;
    /**
     * One 1 KB static scratch buffer, reused by every readStream call.
     */
    private static byte[] readBuffer = new byte[1024];
    private SharedPreferences prefs;

    public AndroidStorage(Context activity) {
        InternalStorage.setContext(activity);
        captureContext(activity);
        prefs = activity.getSharedPreferences("fisharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public HttpResponse httpGet(String url) throws IOException, SecurityException {
        return new Http().get(url);
    }

    @Override
    public byte[] loadResource(String path) {
        return loadDrawable(path);
    }

    private void captureContext(Context App) {
        packageName = App.getPackageName();
        resources = App.getResources();
    }

    /**
     * Turns a path into a drawable name by dropping one leading slash and everything from the last
     * dot, so "/pin.png" becomes "pin". getIdentifier answers 0 when no drawable has that name.
     */
    private static int drawableId(String fileName) {
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        int qualifierPos = fileName.lastIndexOf(".");
        if (qualifierPos != -1) {
            fileName = fileName.substring(0, qualifierPos);
        }
        return resources.getIdentifier(fileName, "drawable", packageName);
    }

    public byte[] loadDrawable(String path) {
        try {
            int id = drawableId(path);
            // An unknown name yields id 0. Throwing here lands in the catch below, so the caller
            // gets null rather than an exception.
            if (id < 1) {
                throw new IOException();
            }
            byte[] image_data = readStream(resources.openRawResource(id));
            if (image_data == null) {
                throw new IOException();
            }

            return image_data;
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] readStream(InputStream instream) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, which ends the loop; a zero-length read
            // also stops it.
            for (int count; (count = instream.read(readBuffer)) > 0;) {
                output.write(readBuffer, 0, count);
            }
            return output.toByteArray();
        } catch (Throwable x) {
        } finally {
            try {
                instream.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    @Override
    public void writeFile(String path, byte[] payload) {
        InternalStorage.saveFile(path, payload);
    }

    @Override
    public byte[] readFile(String path) {
        return InternalStorage.readFile(path);
    }

    @Override
    public void putPreference(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public String getPreference(String key) {
        return prefs.getString(key, null);
    }
}
