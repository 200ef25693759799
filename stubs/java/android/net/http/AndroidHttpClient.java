/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android moved out of the platform (it is not in
 * android-all). It hands on to Apache HttpClient 4.5: a client that sends the given User-Agent. It speaks
 * plain http only (the app's servers here are on this machine): HttpClient's default TLS set-up clashes with
 * the older org.apache.http.conn.ssl classes that android-all carries.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

public final class AndroidHttpClient {
    private final CloseableHttpClient mClient;

    private AndroidHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent)
                .setConnectionManager(connections).build());
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return mClient.execute(request, context);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // nothing is left open that could be released
        }
    }
}
