/*
 * Wraps an Android Bitmap as a cache item keyed by its name. The one-argument constructor loads
 * the bitmap by name through the ImageCache singleton, and the two-argument constructor takes a
 * bitmap that is already loaded. While the bitmap is null, the width and height read as 0.
 */
package unnamed;

import android.graphics.Bitmap;
import fim.rendering.CacheItem;

public class BitmapImage implements CacheItem {
	private Bitmap bitmap;
	private String name;
	
	public BitmapImage(String name) {
		this.name = name;
		bitmap = ImageCache.getInstance().getBitmap(name);
	}
	
	public BitmapImage(String name, Bitmap bitmap) {
		this.name = name;
		this.bitmap = bitmap;
	}

	@Override
	public int getWidth() {
		if (this.bitmap != null) {
			return this.bitmap.getWidth();
		}
		return 0;
	}

	@Override
	public int getHeight() {
		if (this.bitmap != null) {
			return this.bitmap.getHeight();
		}
		return 0;
	}

	@Override
	public String getKey() {
		return this.name;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
