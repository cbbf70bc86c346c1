/*
 * Holds bitmaps in one static map shared across the process, so setImage stores a bitmap under a
 * key and getImage returns it, or null if it is absent.
 */
package jp.garlevio.anitopi.kandroid.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public class ImageCache {
    private static HashMap<String, Bitmap> cache = new HashMap<>();

    public static Bitmap getImage(String key) {
        Bitmap res = null;

        if(cache.containsKey(key)) {
            Log.d("cache", "cache hit!");
            res = cache.get(key);
        }

        return res;
    }

    public static void setImage(String key, Bitmap image) {
        // Storing under an existing key replaces the earlier bitmap.
        cache.put(key, image);
    }
}
