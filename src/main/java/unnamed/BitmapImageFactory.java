/*
 * Adapts ItemCache to bitmaps. Construction initializes the shared ImageCache with the given
 * storage, so it must happen before any create(name) lookup. The data given to create(name, data)
 * must be a Bitmap, or the cast throws.
 */
package unnamed;

import android.graphics.Bitmap;
import fim.rendering.CacheItem;
import fim.rendering.ItemCache;

public class BitmapImageFactory extends ItemCache {

	public BitmapImageFactory(Storage storage) {
		ImageCache.initialize(storage);
	}
	
	@Override
	public CacheItem create(String name) {
		return new BitmapImage(name);
	}

	@Override
	public CacheItem create(String name, Object data) {
		return new BitmapImage(name, (Bitmap)data);
	}
}
