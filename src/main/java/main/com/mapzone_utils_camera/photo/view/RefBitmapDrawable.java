/*
 * A BitmapDrawable that also keeps a weak pointer to the image cache entry it came from, without
 * keeping that entry alive.
 */
package main.com.mapzone_utils_camera.photo.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

import main.com.mapzone_utils_camera.image.ImageCache;

public class RefBitmapDrawable extends BitmapDrawable {

    private final WeakReference<ImageCache.CacheEntry> reference;

    public RefBitmapDrawable(Resources res, Bitmap bitmap,
                             ImageCache.CacheEntry entry) {
        super(res, bitmap);
        reference = new WeakReference<>(entry);
    }

    /**
     * Returns null once the entry has been garbage-collected, so callers must check the result.
     */
    public ImageCache.CacheEntry getReference() {
        return reference.get();
    }

}
