/*
 * Keeps items by string key and fills misses in the background. getBitmap hands back a loaded
 * item, or returns null after putting a PendingBitmap placeholder in pending and starting a
 * background task that calls the subclass's load. markLoaded then moves the key from pending to
 * loaded and calls onBitmapLoaded. getOrCreate builds an item at once with create. Both lists are
 * guarded by the instance lock, and every lookup is a linear scan comparing keys with equals.
 */
package unnamed;

import fim.rendering.CacheItem;

import java.util.ArrayList;

public abstract class BitmapCache {

  private ArrayList<CacheItem> loaded = new ArrayList<>();
  private ArrayList<CacheItem> pending = new ArrayList<>();

  /**
   * A null result means "not ready yet", so the caller must ask again later. Repeat calls before
   * the load ends start no second load, because the placeholder stays in pending.
   */
  public synchronized CacheItem getBitmap(final String key) {
    CacheItem item = findLoaded(key);
    if (item == null) {
      if (!isPending(key)) {
        requestLoad(key);
      }
      return null;
    } else {
      return item;
    }
  }

  /**
   * Builds the item on the calling thread while holding the lock and adds it straight to loaded,
   * without touching pending.
   */
  public synchronized CacheItem getOrCreate(String key, Object data) {
    CacheItem item = findLoaded(key);
    if (item == null) {
      item = create(key, data);
      loaded.add(item);
    }
    return item;
  }

  /**
   * Drops the first loaded entry with the same key and then appends, so the new item ends up last
   * in the list.
   */
  protected synchronized void storeBitmap(CacheItem bitmap) {
    removeFrom(bitmap, loaded);
    loaded.add(bitmap);
  }

  private CacheItem findLoaded(String key) {
    CacheItem item;
    for (int i = 0; i < loaded.size(); i++) {
      item = loaded.get(i);
      if (key.equals(item.getKey())) {
        return item;
      }
    }
    return null;
  }

  private boolean isPending(String key) {
    return indexOf(key, pending) > -1;
  }

  /**
   * The placeholder is added before the task starts, so a later getBitmap sees the key as pending.
   * load runs without the cache lock; only markLoaded takes it.
   */
  private void requestLoad(final String key) {
    pending.add(new PendingBitmap(key));
    Platform.runInBackground(new Runnable() {

      @Override
      public void run() {
        CacheItem item = load(key);
        markLoaded(item);
      }
    });
  }

  /**
   * onBitmapLoaded is called while the lock is still held.
   */
  private synchronized void markLoaded(CacheItem item) {
    removeFrom(item, pending);
    loaded.add(item);
    onBitmapLoaded(item);
  }

  /**
   * Only the first entry with a matching key is removed; returns whether one was found.
   */
  private boolean removeFrom(CacheItem item, ArrayList<CacheItem> list) {
    int index = indexOf(item.getKey(), list);
    if (index > -1) {
      list.remove(index);
      return true;
    }
    return false;
  }

  private int indexOf(String key, ArrayList<CacheItem> list) {
    for (int i = 0; i < list.size(); i++) {
      if (key.equals(list.get(i).getKey())) {
        return i;
      }
    }
    return -1;
  }

  public abstract CacheItem load(String key);

  public abstract CacheItem create(String key, Object data);

  public abstract void onBitmapLoaded(CacheItem item);

  // placeholder for an entry whose load is still running
  private final class PendingBitmap implements CacheItem {

    /**
     * Holds the key; width and height always report -1.
     */
    String name;

    PendingBitmap(String key) {
      name = key;
    }

    @Override
    public int getWidth() {
      return -1;
    }

    @Override
    public int getHeight() {
      return -1;
    }

    @Override
    public String getKey() {
      return name;
    }
  }
}
