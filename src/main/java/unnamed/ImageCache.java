/*
 * Loads bitmaps through a Storage loader held by a single instance that initialize creates;
 * getInstance returns null until then. getBitmap expands a name into variants ordered by screen
 * density and returns the first one that decodes. A path is recorded as missing when loading it
 * throws, and is not read again. The record is static, so it outlives a later initialize.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * A singleton class that loads bitmaps through a resource loader.
 */
public final class ImageCache
{
    /**
     * The unique instance.
     */
    private static ImageCache instance;

    /**
     * Grows by one element for each recorded path and is searched linearly.
     */
    private static String[] missingResources = new String[0];

    /**
     * Returns the singleton instance.
     * 
     * @return The singleton instance.
     */
    public static ImageCache getInstance()
    {
        return instance;
    }

    public static void initialize(Storage loader)
    {
        instance = new ImageCache(loader);
    }
    
    /**
     * The resource loader.
     */
    private Storage loader;

    /**
     * Constructor.
     * 
     * @param loader
     *        The resource loader.
     */
    private ImageCache(Storage loader)
    {
        this.loader = loader;
    }

    /**
     * Loads the bitmap with the given filename, trying the density variants in order.
     */
    public Bitmap getBitmap(String filename)
    {
        Bitmap result = null;
        // Returns null when no variant decodes.
        String[] paths = densityVariants(filename);

        for (int i = 0; i < paths.length; i++)
        {
            result = decodeBitmap(paths[i]);
            if (result != null)
                return result;
        }

        return result;
    }

    private Bitmap decodeBitmap(String path)
    {
        Bitmap result = null;

        try
        {
            // Paths recorded as missing are skipped without calling the loader.
            if (!isMissing(path))
            {
                byte[] data = loader.loadResource(path);
                result = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // Any exception marks the path missing, including the one from data.length when the
            // loader returns null.
            recordMissing(path);
        }
        return result;
    }

    /**
     * For names of the form "i&lt;number&gt;.png", returns the scaled variants ordered
     * by the screen density; otherwise returns only the given name.
     */
    private static final String[] densityVariants(String filename)
    {
        String k1 = null, k2 = null, k3 = null, k4 = null;

        try
        {
            // Only names that start with i, end in .png and have a number between them get
            // variants: for i42.png at density 320 the order is i42_2_5x.png, i42_2x.png,
            // i42_1_5x.png, i42.png.
            if (!filename.startsWith("i"))
                k1 = filename;
            else if (!filename.endsWith(".png"))
                k1 = filename;
            else
            {
                // A non-numeric middle, as in icon.png, makes parseInt throw, and the catch falls
                // back to the name alone; names are rebuilt from the parsed number, so i042.png
                // yields the variants of i42.
                int id = Integer.parseInt(filename.substring(1, filename.length() - 4));

                if (Platform.getDensity() >= 300)
                {
                    k1 = "i" + id + "_2_5x.png";
                    k2 = "i" + id + "_2x.png";
                    k3 = "i" + id + "_1_5x.png";
                    k4 = "i" + id + ".png";
                }
                else if (Platform.getDensity() >= 200)
                {
                    k1 = "i" + id + "_2x.png";
                    k2 = "i" + id + "_2_5x.png";
                    k3 = "i" + id + "_1_5x.png";
                    k4 = "i" + id + ".png";
                }
                else if (Platform.getDensity() >= 150)
                {
                    k1 = "i" + id + "_1_5x.png";
                    k2 = "i" + id + "_2x.png";
                    k3 = "i" + id + ".png";
                    k4 = "i" + id + "_2_5x.png";
                }
                else
                {
                    k1 = "i" + id + ".png";
                    k2 = "i" + id + "_1_5x.png";
                    k3 = "i" + id + "_2x.png";
                    k4 = "i" + id + "_2_5x.png";
                }
            }
        }
        catch (Exception ex)
        {
            k1 = filename;
        }

        // k2 is set only in the density branches, so it tells whether four variants were built.
        if (k2 != null)
            return new String[] { k1, k2, k3, k4 };
        else
            return new String[] { k1 };
    }

    private static final boolean isMissing(String path)
    {
        boolean found = false;

        for (int i = 0; i < missingResources.length; i++)
        {
            if (missingResources[i].equals(path))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    private static final void recordMissing(String path)
    {
        String[] newArray = new String[missingResources.length + 1];
        System.arraycopy(missingResources, 0, newArray, 0, missingResources.length);
        newArray[newArray.length - 1] = path;
        missingResources = newArray;

        Log.w("FIImageCache", "Resource [" + path + "] not found.");
    }
}
