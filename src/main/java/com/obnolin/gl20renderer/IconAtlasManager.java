/*
 * Packs icon bitmaps into a small pool of OpenGL texture atlases and caches the resulting glyph
 * textures by key. loadIcon fetches the bitmap from ImageCache, while addIcon takes one from the
 * caller. Both first search the icon list, then try each existing atlas in turn, then create a new
 * atlas while the heap-based limit allows. A key that cannot be placed still gets a placeholder
 * entry built with a null argument, so repeated requests find it instead of trying again. Atlas
 * creation issues GLES20 calls, so managers are built and used where a GL context is current.
 */
package com.obnolin.gl20renderer;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

import unnamed.ImageCache;

class IconAtlasManager {
	GLGlyphTexture[] icons;
	int iconCount;
	
	/**
	 * These limits are chosen once from the heap size in the static block and are shared by every
	 * manager.
	 */
	private static int maxAtlasCount;
	private static int maxAtlasHeight;
	private static int maxAtlasWidth;
	int atlasCount;
	TextureAtlas2[] atlases;

	static {
		// Heap limit in whole megabytes; a 48 MB heap falls in the under-50 branch and allows 4
		// atlases of 512 by 512.
		long size = Runtime.getRuntime().maxMemory();
		long megs = size / 1024 / 1024;

		if (megs < 30) {
			maxAtlasHeight = 512;
			maxAtlasWidth = 512;
			maxAtlasCount = 1;
		} else if (megs < 40) {
			maxAtlasHeight = 512;
			maxAtlasWidth = 512;
			maxAtlasCount = 2;
		} else if (megs < 50) {
			maxAtlasHeight = 512;
			maxAtlasWidth = 512;
			maxAtlasCount = 4;
		} else {
			maxAtlasHeight = 512;
			maxAtlasWidth = 512;
			maxAtlasCount = 8;
		}

		Log.i("GLIconFactory", megs + "MB heap allows at most " + maxAtlasCount
				+ " atlases sized " + maxAtlasWidth);
	}

	IconAtlasManager() {
		// Clamps the shared static sizes to the GL maximum texture size, so every later manager
		// and size check sees the smaller value.
		maxAtlasWidth = Math.min(maxAtlasWidth, GLGlyphTexture.getMaxTextureSize());
		maxAtlasHeight= Math.min(maxAtlasHeight, GLGlyphTexture.getMaxTextureSize());
		iconCount = 0;
		icons = new GLGlyphTexture[256];
		// Starts with one atlas; addAtlas adds more only on demand.
		atlasCount = 1;
		atlases = new TextureAtlas2[atlasCount];
		atlases[0] = new TextureAtlas2(maxAtlasWidth, maxAtlasHeight);
	}
	
	/**
	 * Returns the atlas glyph for key, or null when the key is listed without a usable bitmap or
	 * cannot be placed now. Because the first attempt is cached either way, a later call for a
	 * failed key returns null without retrying.
	 */
	GLGlyphTexture loadIcon(String key) {
		GLGlyphTexture out = null;
		GLGlyphTexture icon;
		boolean found=false;
		// Linear search by name that stops at the first match.
		for(int i=0;i<iconCount&&!found;i++) {
			icon = icons[i];
			if(key.equals(icon.name)) {
				if(icon.hasBitmap)
					out = icon;
				found = true;
			}
		}
		if(!found) {
			// Each call adds at most one entry, so a single doubling guarantees room.
			if(iconCount == icons.length)
				icons = Arrays.copyOf(icons, icons.length * 2);
			Bitmap bitmap = ImageCache.getInstance().getBitmap(key);
			if(bitmap==null) {
				icon = new GLGlyphTexture(key, null);
				icons[iconCount++] = icon;
			} else {
				float bmpWdt = bitmap.getWidth();
				float bmpHgt = bitmap.getHeight();
				// A bitmap larger than a whole atlas can never fit, so it goes straight to a
				// placeholder.
				if(bmpWdt>maxAtlasWidth || bmpHgt>maxAtlasHeight) {
					Log.w("GLIconFactory", key+" is too large ("+bmpWdt+", "+bmpHgt+")");
					icon = new GLGlyphTexture(key, null);
					icons[iconCount++] = icon;
				} else {
					//not a problem with size, try to add to an existing atlas
					for(int i=0;i<atlasCount;i++) {
						icon = atlases[i].addBitmap(key, bitmap);
						if(icon!=null) {
							//it works in this atlas
							icons[iconCount++] = icon;
							out = icon;
							found = true;
							break;
						}
					}
					if(!found) {
						//add a new atlas
						if(atlasCount < maxAtlasCount) {
							TextureAtlas2 newAtlas;
							// The atlas is created before addAtlas runs, so a failure leaves no
							// empty slot in atlases. One such failure is running out of memory for
							// the 512 by 512 by 4 byte buffer.
							try {
								newAtlas = new TextureAtlas2(maxAtlasWidth, maxAtlasHeight);
							} catch (Throwable e) {
								Log.w("GLIconFactory","Unable to create atlas "+(atlasCount+1));
								icon = new GLGlyphTexture(key, null);
								icons[iconCount++] = icon;
								return out;
							}
							addAtlas();
							// addAtlas has grown the array by one, leaving the last slot for the
							// new atlas.
							atlases[atlasCount-1] = newAtlas;
							
							Log.w("GLIconFactory","Created atlas "+atlasCount+" to hold "+key);
							
							icon = newAtlas.addBitmap(key, bitmap);
							if(icon!=null) {
								icons[iconCount++] = icon;
								out = icon;
								found = true;
							} else {
								//newly created atlas cannot hold this image
								Log.w("GLIconFactory", "Newly created atlas could not hold "+key);
								icon = new GLGlyphTexture(key, null);
								icons[iconCount++] = icon;
								found = true;
							}
						} else {
							Log.w("GLIconFactory","Max atlases "+atlasCount+" reached; unable to add more textures.");
							icon = new GLGlyphTexture(key, null);
							icons[iconCount++] = icon;
							found = true;
						}
					}
				}
			}
		}
		return out;
	}
	
	/**
	 * Places the bitmap the same way as loadIcon, but the caller supplies it. A null bitmap
	 * records a placeholder and returns null, and if the key is already listed, the given bitmap
	 * is ignored.
	 */
	GLGlyphTexture addIcon(String key, Bitmap bitmap) {
		GLGlyphTexture out = null;
		GLGlyphTexture icon;
		boolean found = false;
		for(int i=0;i<iconCount&&!found;i++) {
			icon = icons[i];
			if(key.equals(icon.name)) {
				if(icon.hasBitmap)
					out = icon;
				found = true;
			}
		}
		if(!found) {
			if(iconCount == icons.length)
				icons = Arrays.copyOf(icons, icons.length * 2);
			if(bitmap==null) {
				icon = new GLGlyphTexture(key, null);
				icons[iconCount++] = icon;
			} else {
				float bmpWdt = bitmap.getWidth();
				float bmpHgt = bitmap.getHeight();
				if(bmpWdt>maxAtlasWidth || bmpHgt>maxAtlasHeight) {
					Log.w("GLIconFactory", key+" is too large ("+bmpWdt+", "+bmpHgt+")");
					icon = new GLGlyphTexture(key, null);
					icons[iconCount++] = icon;
				} else {
					//not a problem with size, try to add to an existing atlas
					for(int i=0;i<atlasCount;i++) {
						icon = atlases[i].addBitmap(key, bitmap);
						if(icon!=null) {
							//it works in this atlas
							icons[iconCount++] = icon;
							out = icon;
							found = true;
							break;
						}
					}
					if(!found) {
						//add a new atlas
						if(atlasCount >= maxAtlasCount) {
							Log.w("GLIconFactory","Max atlases "+atlasCount+" reached; unable to add more textures.");
							icon = new GLGlyphTexture(key, null);
							icons[iconCount++] = icon;
							return out;
						}
						TextureAtlas2 newAtlas;
						try {
							newAtlas = new TextureAtlas2(maxAtlasWidth, maxAtlasHeight);
						} catch (Throwable e) {
							Log.w("GLIconFactory","Unable to create atlas "+(atlasCount+1));
							icon = new GLGlyphTexture(key, null);
							icons[iconCount++] = icon;
							return out;
						}
						addAtlas();
						atlases[atlasCount-1] = newAtlas;
						
						Log.w("GLIconFactory","Created atlas "+atlasCount+" to hold "+key);

						icon = newAtlas.addBitmap(key, bitmap);
						if(icon!=null) {
							icons[iconCount++] = icon;
							out = icon;
							found = true;
						} else {
							//newly created atlas cannot hold this image
							Log.w("GLIconFactory", "Newly created atlas could not hold "+key);
							icon = new GLGlyphTexture(key, null);
							icons[iconCount++] = icon;
							found = true;
						}
					}
				}
			}
		}
		return out;
	}

	/**
	 * Grows atlases by one slot and copies the existing entries; the new last slot stays null
	 * until the caller fills it.
	 */
	private void addAtlas() {
		atlasCount++;
		TextureAtlas2[] temp = new TextureAtlas2[atlasCount];
		System.arraycopy(atlases, 0, temp, 0, atlases.length);
		atlases = temp;
	}
}
