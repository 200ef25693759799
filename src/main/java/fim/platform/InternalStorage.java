/*
 * Stores and reads byte files in the app's private internal storage through a static Android
 * Context. setContext must be called first; until then saveFile returns false and readFile returns
 * null. One static lock guards the context and the shared read buffer, so reads and writes never
 * overlap.
 */
package fim.platform;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class InternalStorage {

  private static final byte[] buffer = new byte[4096];
  private static final Object lock = new Object();
  private static Context context = null;

  public static void setContext(Context context) {
    synchronized (lock) {
      // Keeps the application context rather than the given one; a null argument throws
      // NullPointerException.
      InternalStorage.context = context.getApplicationContext();
    }
  }

  /**
   * MODE_PRIVATE replaces any existing file of that name; the result is true only when the open,
   * write, flush and close all succeed.
   */
  public static boolean saveFile(String fileName, byte[] data) {
    boolean result = false;
    synchronized (lock) {
      if (context != null) {
        try {
          FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
          try {
            outputStream.write(data);
            outputStream.flush();
          } finally {
            outputStream.close();
          }
          result = true;
        } catch (Throwable throwable) {
        }
      }
    }
    return result;
  }
  
  /**
   * Returns the whole file, or null if no context is set, the file is missing or a read fails;
   * partial data is never returned.
   */
  public static byte[] readFile(String fileName) {
    byte[] result = null;
    synchronized (lock) {
      if (context != null) {
        FileInputStream inputStream = null;
        try {
          inputStream = context.openFileInput(fileName);
          ByteArrayOutputStream bao = new ByteArrayOutputStream();
          int n;
          while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
             bao.write(buffer, 0, n);
          }
          result = bao.toByteArray();
        } catch (Throwable ignored) {
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (Throwable ignored) {
            }
          }
        }
      }
    }
    return result;
  }
}
