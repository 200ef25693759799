/*
 * Holds one HTTP reply, with its body bytes, numeric status code and request URL, plus named
 * constants for common status codes.
 */
package fim.io.http;

public class HttpResponse {
  public static final int OK = 200;
  public static final int PERMISSION_DENIED = 403;
  public static final int NOT_FOUND = 404;
  public static final int INTERNAL_SERVER_ERROR = 500;
  public byte[] content;
  public int responseCode;
  public String url;
  public HttpResponse(byte[] content, int responseCode, String url) {
    this.content = content;
    this.responseCode = responseCode;
    this.url = url;
  }
}
