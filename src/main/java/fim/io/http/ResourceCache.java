/*
 * Caches resources by key, keeping each resource's bytes in its own storage file and the keys with
 * their fetch times in a separate dictionary file. getResource returns the stored copy when the
 * key is known. Otherwise it tries every candidate name locally through storage.loadResource, then
 * remotely at baseUrl, and stores the first hit. Image keys expand into density-suffixed candidate
 * names, ordered by the dpi given at construction. A stored copy older than maxAge is still
 * returned while a background task downloads a fresh copy and overwrites it. Access to entries,
 * the files and the reused name arrays runs under the instance lock.
 */
package fim.io.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.LogFacade;
import unnamed.Platform;
import unnamed.Storage;

public final class ResourceCache {

  // Stored content equal to this marker is treated as an absent resource.
  private static final byte[] missingMarker = "HTTP_CACHE_MISSING_RESOURCE".getBytes();
  /**
   * Entries are only appended, so an entry's position never changes and names its content file,
   * HTTP_RESOURCE_CACHE_DICT followed by that index.
   */
  private Vector<Entry> entries = new Vector<Entry>();
  private Storage storage;
  /**
   * Age limit in milliseconds; an entry older than this is refreshed when it is next accessed.
   */
  private long maxAge;
  private String[] candidates;
  private String baseUrl;
  private String[] densitySuffixes;
  /**
   * Reused as the result for non-image keys, as candidates is for image keys, so a returned name
   * array is valid only until the next lookup.
   */
  private String[] singleKey = new String[1];

  public ResourceCache(Storage storage, long maxAgeMillis, int dpi) {
    this.storage = storage;
    this.maxAge = maxAgeMillis;
    // Suffix order is the lookup preference, with the closest density first; for dpi 200 the
    // second branch applies, so the unsuffixed name is tried only after the _1_5x one.
    if (dpi <= 160f) {
      densitySuffixes = new String[] {
          "", "_1_5x", "_2x", "_2_5x"
      };
    } else if (dpi <= 240) {
      densitySuffixes = new String[] {
          "_1_5x", "", "_2x", "_2_5x"
      };
    } else if (dpi <= 320f) {
      densitySuffixes = new String[] {
          "_2x", "_1_5x", "_2_5x", ""
      };
    } else {
      densitySuffixes = new String[] {
          "_2_5x", "_2x", "_1_5x", ""
      };
    }
    // One slot per suffix, overwritten by each candidateNames call for an image key.
    candidates = new String[densitySuffixes.length];
    // Needs storage already set; fills entries from the saved dictionary before any lookup.
    loadDictionary();
  }

  public void setBaseUrl(String url) {
    baseUrl = url;
  }

  /**
   * A known key is served from its stored file even when stale, with a refresh scheduled; an
   * unknown key is looked up and added on success, and null comes back when nothing is found.
   */
  public synchronized byte[] getResource(final String key) throws IOException {
    byte[] resource = null;
    int entryIndex = indexOfEntry(key);
    if (entryIndex != -1) {
      refreshEntry(entryIndex);
      resource = loadStoredResource(entryIndex);
    } else {
      resource = loadResource(key, false);
    }
    return resource;
  }

  /**
   * Returns null when the file is absent, unreadable, or holds exactly the marker bytes; any other
   * content, including an empty array, is returned as it is.
   */
  private byte[] loadStoredResource(int entryIndex) {
    byte[] data = null;
    try {
      byte[] result = storage.readFile("HTTP_RESOURCE_CACHE_DICT" + entryIndex);
      if (result != null) {
        // Only content of the marker's length is compared byte by byte.
        if (result.length == missingMarker.length) {
          boolean equals = true;
          for (int i = 0; i < result.length; i++) {
            if (result[i] != missingMarker[i]) {
              equals = false;
              break;
            }
          }
          if (!equals) {
            data = result;
          }
        } else {
          data = result;
        }
      }
    } catch (IOException ignore) {
    }
    return data;
  }

  /**
   * With downloadFirst false, every candidate is tried locally before any is tried remotely, and
   * the first hit is stored under the original key, not the candidate name. With downloadFirst
   * true the local pass is skipped and nothing is added, so the caller stores the result. When all
   * candidates fail, null is returned and nothing is cached, so the next call searches again.
   */
  private byte[] loadResource(final String key, boolean downloadFirst) throws IOException {
    byte[] resource = null;
    String[] candidateNames = candidateNames(key);
    if (!downloadFirst) {
      for (int i = 0; i < candidateNames.length; i++) {
        resource = loadLocal(candidateNames[i]);
        if (resource != null) {
          addEntry(key, resource, System.currentTimeMillis());
          return resource;
        }
      }
    }
    for (int i = 0; i < candidateNames.length; i++) {
      resource = downloadRemote(candidateNames[i]);
      if (resource != null) {
        if (!downloadFirst) {
          addEntry(key, resource, System.currentTimeMillis());
        }
        break;
      }
    }
    return resource;
  }

  private byte[] loadLocal(final String candidate) {
    byte[] data = null;
    try {
      data = storage.loadResource(candidate);
    } catch (Throwable ignore) {
    }
    return data;
  }

  /**
   * Yields bytes only for a 200 reply with content when a base URL is set; any other code or
   * thrown error gives null, so the caller moves on to the next candidate.
   */
  private byte[] downloadRemote(final String candidate) {
    byte[] data = null;
    if (baseUrl != null) {
      try {
        String url = baseUrl + candidate;
        HttpResponse response = storage.httpGet(url);
        int code = response.responseCode;
        if (code == HttpResponse.OK && response.content != null) {
          data = response.content;
        }
      } catch (Throwable ignore) {
      }
    }
    return data;
  }

  /**
   * For key icon.png at dpi 240 the candidates are icon_1_5x.png, icon.png, icon_2x.png and
   * icon_2_5x.png; the dot is always found because isImageName requires one of the extensions.
   */
  private String[] candidateNames(String key) {
    String[] candidateNames;
    if (!isImageName(key)) {
      singleKey[0] = key;
      candidateNames = singleKey;
    } else {
      int index = key.lastIndexOf('.');
      String name = key.substring(0, index);
      String ext = key.substring(index);
      for (int i = 0; i < densitySuffixes.length; i++) {
        candidates[i] = name + densitySuffixes[i] + ext;
      }
      candidateNames = candidates;
    }
    return candidateNames;
  }

  /**
   * The check is case-insensitive, so photo.JPG counts as an image.
   */
  private static boolean isImageName(String name) {
    String lowerCase = name.toLowerCase();
    return    lowerCase.endsWith(".png") 
           || lowerCase.endsWith(".gif") 
           || lowerCase.endsWith(".jpg") 
           || lowerCase.endsWith(".jpeg");
  }

  private void refreshEntry(int i) {
    long now = System.currentTimeMillis();
    final Entry entry = entries.elementAt(i);
    // With maxAge 3600000 and an entry fetched at time 1000, an access at 3601001 is 3600001 ms
    // later and schedules a refresh.
    if (now - entry.time > maxAge) {
      scheduleRefresh(entry);
    }
  }

  private void scheduleRefresh(final Entry entry) {
    Runnable refreshAction = new Runnable() {
      public void run() {
        try {
          // Takes the cache lock so the download and rewrite never overlap a synchronized
          // getResource that uses the shared name arrays and entry files.
          synchronized (ResourceCache.this) {
            byte[] resource = loadResource(entry.key, true);
            if (resource != null) {
              // The index is looked up again by key inside the lock.
              int index = indexOfEntry(entry.key);
              updateEntry(index, resource);
            }
          }
        } catch (Throwable ignore) {
        }
      }
    };
    Platform.runInBackground(refreshAction);
  }

  /**
   * The time is reset only after the file write succeeds; if writing throws, the entry stays stale
   * and the next access schedules another refresh.
   */
  private void updateEntry(int entryIndex, byte[] resource) {
    try {
      storage.writeFile("HTTP_RESOURCE_CACHE_DICT" + entryIndex, resource);
      Entry entry = entries.elementAt(entryIndex);
      entry.time = System.currentTimeMillis();
      saveDictionary();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * The content file is written at the next free index before the entry is appended, so a failed
   * write adds no entry and leaves that index free for the next attempt.
   */
  private void addEntry(String key, byte[] resource, long now) {
    try {
      int entryIndex = entries.size();
      storage.writeFile("HTTP_RESOURCE_CACHE_DICT" + entryIndex, resource);
      Entry entry = new Entry(key, now);
      entries.addElement(entry);
      saveDictionary();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Linear scan returning the first match, or -1 when the key is unknown.
   */
  private int indexOfEntry(final String key) {
    int index = -1;
    for (int i = 0; i < entries.size(); i++) {
      if (entries.elementAt(i).key.equals(key)) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Format, matching saveDictionary: an int count, then each entry's key as modified UTF-8 and its
   * time as a long. If reading fails partway, the entries read so far are kept.
   */
  private void loadDictionary() {
    try {
      byte[] data = storage.readFile("HTTP_RESOURCE_CACHE_DICT");
      if (data != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
          String key = dis.readUTF();
          long time = dis.readLong();
          Entry entry = new Entry(key, time);
          entries.addElement(entry);
        }
      }
    } catch (Throwable e) {
      LogFacade.log("Unable to read resource dictionary:");
      e.printStackTrace();
    }
  }

  /**
   * Rewrites the whole dictionary on every change.
   */
  private void saveDictionary() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      int size = entries.size();
      dos.writeInt(size);
      for (int i = 0; i < size; i++) {
        Entry entry = entries.elementAt(i);
        dos.writeUTF(entry.key);
        dos.writeLong(entry.time);
      }
      storage.writeFile("HTTP_RESOURCE_CACHE_DICT", baos.toByteArray());
    } catch (Throwable e) {
      LogFacade.log("Unable to save resource dictionary:");
      e.printStackTrace();
    }
  }

  private class Entry {
    String key;
    long time;
    Entry(String key, long time) {
      this.key = key;
      this.time = time;
    }
  }
}
