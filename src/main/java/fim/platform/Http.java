/*
 * Performs blocking HTTP requests and returns each reply as an HttpResponse holding the whole body
 * in memory, the status code and the request URI. Both GET methods create a new Apache
 * DefaultHttpClient per call, while POST uses HttpURLConnection. Each request reads the body in
 * chunks of up to 4096 bytes into a ByteArrayOutputStream until end of stream, then reads the
 * status. The request methods are synchronized per instance.
 */
package fim.platform;

import fim.io.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.Base64Encoder;

public class Http {

  public static final long TIMEOUT_DEFAULT = 60000l;
  public static final long TIMEOUT_NONE = Integer.MIN_VALUE;

  /**
   * Static, so setTimeout changes it for every instance; it starts at one minute.
   */
  private static long timeout = TIMEOUT_DEFAULT;
  /**
   * Shared by get(String) and post; instance synchronization keeps them from reading into it at
   * the same time.
   */
  private byte[] buffer = new byte[4096];

  public Http() {
  }

  /**
   * Any status code is returned rather than thrown, so callers must check responseCode; a
   * malformed URI becomes an IOException carrying its message.
   */
  public synchronized HttpResponse get(String uri) throws IOException, SecurityException {
    InputStream in = null;
    try {
      HttpClient httpclient = new DefaultHttpClient();
      HttpGet httpget = new HttpGet();
      httpget.setURI(new URI(uri));
      org.apache.http.HttpResponse response = httpclient.execute(httpget);
      HttpEntity entity = response.getEntity();
      in = entity.getContent();
      int count = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (true) {
        int read = in.read(buffer, 0, buffer.length);
        if (read != -1) {
          count += read;
          baos.write(buffer, 0, read);
        } else {
          break;
        }
      }
      byte[] result = baos.toByteArray();
      // The status is read after the body has been fully consumed.
      int responseCode = response.getStatusLine().getStatusCode();
      return new HttpResponse(result, responseCode, uri);
    } catch (URISyntaxException urise) {
      urise.printStackTrace();
      throw new IOException(urise.getMessage());
    } finally {
      // Closing the entity stream ends the response; a failing close is ignored.
      if (in != null) {
        try {
          in.close();
        } catch (Throwable e) {
          ;
        }
      }
    }
  }

  /**
   * Sends content as the request body under the given MIME type and returns the reply body with
   * its status.
   */
  public synchronized HttpResponse post(String uri, String mime, byte[] content) throws IOException,
      SecurityException {
    DataInputStream dis = null;
    OutputStream os = null;
    HttpURLConnection con = null;
    try {
      int count = 0;
      URL requestUrl = new URL(uri);
      con = (HttpURLConnection) requestUrl.openConnection();
      con.setAllowUserInteraction(true);
      con.setDoOutput(true);
      con.setRequestProperty("content-type", mime);
      con.connect();
      os = con.getOutputStream();
      os.write(content);
      // HttpURLConnection throws FileNotFoundException from getInputStream for some error statuses
      // such as 404; the error stream then supplies the body, so the status and text still reach
      // the caller.
      try {
        dis = new DataInputStream(con.getInputStream());
      } catch (FileNotFoundException fnfe) {
        dis = new DataInputStream(con.getErrorStream());
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (true) {
        int read = dis.read(buffer, 0, buffer.length);
        if (read != -1) {
          count += read;
          baos.write(buffer, 0, read);
        } else {
          break;
        }
      }
      byte[] result = baos.toByteArray();
      int responseCode = con.getResponseCode();
      return new HttpResponse(result, responseCode, uri);
    } finally {
      // Streams are closed and the connection disconnected even after a failure; errors while
      // closing are ignored.
      try {
        if (dis != null) {
          dis.close();
        }
        if (os != null) {
          os.close();
        }
        if(con != null) {
          con.disconnect();
        }
      } catch (Throwable ignore) {
      }
    }
  }

  public static void setTimeout(long timeout) {
    Http.timeout = timeout;
  }

  public static long getTimeout() {
    return timeout;
  }

  /**
   * Works like get(String) but adds an Authorization header built from username and password,
   * propagates URISyntaxException instead of wrapping it, and reads into its own local buffer.
   */
  public synchronized HttpResponse get(String uri, String username, String password)
      throws URISyntaxException, ClientProtocolException, IOException, SecurityException {
    InputStream in = null;
    int count = 0;
    byte[] buffer = new byte[4096];
    try {
      HttpClient httpclient = new DefaultHttpClient();
      HttpGet httpget = new HttpGet();
      httpget.setURI(new URI(uri));
      // For username a and password b the joined text is a:b, which is Base64-encoded and placed
      // after the word basic.
      String userpass = username + ":" + password;
      String enc = Base64Encoder.encode(userpass.getBytes());
      httpget.setHeader("Authorization", "basic " + enc);
      org.apache.http.HttpResponse response = httpclient.execute(httpget);
      HttpEntity entity = response.getEntity();
      in = entity.getContent();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (true) {
        int read = in.read(buffer, 0, buffer.length);
        if (read != -1) {
          count += read;
          baos.write(buffer, 0, read);
        } else {
          break;
        }
      }
      byte[] result = baos.toByteArray();
      int responseCode = response.getStatusLine().getStatusCode();
      return new HttpResponse(result, responseCode, uri);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Throwable e) {
          ;
        }
      }
    }
  }
}
