/*
 * Turns bitmaps into AtlasRegion cache items by packing them into a limited set of shared
 * textures. create and load both go through createIcon, which substitutes the image i0.png for a
 * missing bitmap, rejects images larger than one atlas, and passes the rest to addToAtlas.
 * addToAtlas tries each atlas in creation order and opens a new one only when none has room and
 * the limit allows. Every failure yields an invalid region rather than null, and drainPending adds
 * queued icons the same way, storing each result with storeBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnolin.mapkit.FasterMapView;

import fim.rendering.CacheItem;

import java.util.ArrayList;

class GlIconFactory extends BitmapCache
{
    private static int maxHeight;
    private static int maxWidth;
    private static int maxAtlases;
    
    private ArrayList<BitmapAtlas> atlases = new ArrayList<BitmapAtlas>();
    
    private ArrayList<PendingIcon> pendingIcons = new ArrayList<PendingIcon>();
    
    /**
     * The allocation strategy sets how many 512x512 atlases may exist: 1, 2 or 4 for strategies 1
     * to 3, and 8 for any other value.
     */
    static
    {
        int allocationStrategy = FasterMapView.getActualAllocationStrategy();
        
        if (allocationStrategy == 1)
        {
            maxWidth = 512;
            maxHeight = 512;
            maxAtlases = 1;
        }
        else if (allocationStrategy == 2)
        {
            maxWidth = 512;
            maxHeight = 512;
            maxAtlases = 2;
        }
        else if (allocationStrategy == 3)
        {
            maxWidth = 512;
            maxHeight = 512;
            maxAtlases = 4;
        }
        else
        {
            maxWidth = 512;
            maxHeight = 512;
            maxAtlases = 8;
        }
    }
    
    GlIconFactory()
    {
        // GLState.gl must be set, since the first construction queries the maximum texture size.
        clampToMaxTexture();
    }
    
    private static boolean initialized = false;
    /**
     * Runs once, guarded by the static flag, and later instances reuse the clamped limits; with a
     * maximum texture size of 256, both limits become 256.
     */
    private static void clampToMaxTexture()
    {
        if (!initialized)
        {
            maxWidth = Math.min(maxWidth, GLState.getMaxTextureSize());
            maxHeight = Math.min(maxHeight, GLState.getMaxTextureSize());
            initialized = true;
        }
    }
     
    void flushPending()
    {
        drainPending();
    }
    
    @Override
    public CacheItem create(String key, Object object)
    {
        // A null or non-Bitmap object yields an invalid region of zero size instead of null.
        if (object == null || !(object instanceof Bitmap))
        {
            return new AtlasRegion(key, null);
        }
        else
        {
            return createIcon(key, (Bitmap) object);
        }
    }

    @Override
    public CacheItem load(String key)
    {
        ImageCache cache = ImageCache.getInstance();
        Bitmap newBitmap = cache.getBitmap(key);
        return createIcon(key, newBitmap);
    }

    @Override
    public void onBitmapLoaded(CacheItem item)
    {
    }
       
    private AtlasRegion createIcon(String key, Bitmap bitmap)
    {
        AtlasRegion result;
        
        if (bitmap == null)
        {
            // use a dummy image.
            bitmap = ImageCache.getInstance().getBitmap("i0.png");
        }

        if (bitmap == null)
        {
            result = new AtlasRegion(key, null);
        }
        else
        {
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();

            // Limits equal the atlas size, so any accepted image fits an empty atlas.
            if (width > maxWidth || height > maxHeight)
            {
                Log.w("GLIconFactory", key + " is too large (" + width + ", "
                        + height + ")");
                result = new AtlasRegion(key, null);
            }
            else
            {
                result = addToAtlas(key, bitmap);
            }
        }
        
        return result;
    }
    
    private AtlasRegion addToAtlas(String key, Bitmap bitmap)
    {
        AtlasRegion result;
        
        // First fit: atlases are tried in creation order, and an earlier atlas with room takes the
        // bitmap even after later atlases exist.
        for (int i = 0; i < atlases.size(); i++)
        {
            result = atlases.get(i).addBitmap(key, bitmap);
            if (result != null)
            {
                return result;
            }
        }
        
        if (atlases.size() >= maxAtlases)
        {
            Log.w("GLIconFactory", "Max atlases " + atlases.size() + " reached; unable to add more textures.");
            result = new AtlasRegion(key, null);
        }
        else
        {
            BitmapAtlas newAtlas;
            
            // Try to allocate a new texture.
            try
            {
                // Any Throwable from creating the texture, errors included, ends in an invalid
                // region instead of propagating.
                newAtlas = new BitmapAtlas(maxWidth, maxHeight);
            }
            catch (Throwable e)
            {
                Log.w("GLIconFactory", "Unable to create atlas "
                        + (atlases.size() + 1));
                return new AtlasRegion(key, null);
            }
            
            // The new atlas is kept even if the add below fails, so it counts toward maxAtlases.
            atlases.add(newAtlas);
            result = newAtlas.addBitmap(key, bitmap);
            if (result == null)
            {
                Log.w("GLIconFactory", "Newly created atlas could not hold " + key);
                result = new AtlasRegion(key, null);
            }
        }
        
        return result;
  }
    
    private final class PendingIcon
    {
        String key;
        Bitmap bitmap;
    }
    
    /**
     * Synchronized on this factory. Icons leave the list from the front, and each region, valid or
     * not, is passed to storeBitmap.
     */
    private synchronized void drainPending()
    {
        while (!pendingIcons.isEmpty())
        {
            PendingIcon icon = pendingIcons.remove(0);
            
            AtlasRegion region = addToAtlas(icon.key, icon.bitmap);
            storeBitmap(region);
        }
    }
}
