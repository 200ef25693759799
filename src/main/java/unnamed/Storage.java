/*
 * Backend contract reached through Platform.getStorage: HTTP fetches, byte-array files and
 * resources, and string preferences keyed by name.
 */
package unnamed;

import fim.io.http.HttpResponse;

import java.io.IOException;

public interface Storage {

    public HttpResponse httpGet(String url) throws IOException, SecurityException;

    void writeFile(String path, byte[] payload) throws IOException;

    byte[] loadResource(String path) throws IOException;

    byte[] readFile(String path) throws IOException;

    void putPreference(String key, String value);

    public String getPreference(String key);
}
