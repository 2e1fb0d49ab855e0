/*
 * Holds decoded images in memory, keyed by path, using an LruCache that is sized in kilobytes. Its
 * single instance per FragmentManager lives in a retained, view-less fragment under the tag
 * "ImageCache", so the cache outlives configuration changes. On Honeycomb and later, each bitmap
 * that is evicted or replaced is put into a set of soft references. GridConfig sets whether the
 * cache exists and how big it is.
 */
package main.com.mapzone_utils_camera.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvira.dradavo.base.BaseFragment;

import java.lang.ref.SoftReference;
import java.util.HashSet;

public class BitmapMemoryCache {

    private GridConfig params;
    private LruCache<String, BitmapDrawable> memoryCache;
    /**
     * Soft references to bitmaps leaving the LRU, created only on Honeycomb and later; on older
     * versions it stays null.
     */
    private HashSet<SoftReference<Bitmap>> reusableBitmaps;

    private BitmapMemoryCache(GridConfig data) {
        initCache(data);
    }

    /**
     * Only the first call for a FragmentManager builds a cache from the given config, and later
     * calls return the retained instance and ignore their config.
     */
    public static BitmapMemoryCache getInstance(FragmentManager data,
                                          GridConfig folder) {
        BitmapMemoryCache result = null;
        // 获取或创建保留实例(来自系统或自己的保留片段)
        final RetainFragment mRetainFragment = getRetainFragment(data);

        result = (BitmapMemoryCache) mRetainFragment.getRetained();

        if (result == null) {
            result = new BitmapMemoryCache(folder);
            mRetainFragment.setRetained(result);
        }
        return result;
    }

    private void initCache(GridConfig data) {
        params = data;
        // With the memory cache disabled, memoryCache stays null and every read, write and clear
        // below does nothing.
        if (params.memCacheEnabled) {
            if (VersionUtils.hasHoneycomb()) {
                reusableBitmaps = new HashSet();
            }

            memoryCache = new LruCache<String, BitmapDrawable>(
                    params.memCacheSize) {

                /**
                 * 这个方法改变大小
                 */
                @Override
                protected int sizeOf(String data, BitmapDrawable folder) {
                    // Sizes are measured in kilobytes so they match memCacheSize; a 100x100
                    // ARGB_8888 bitmap is 40,000 bytes, giving 39, and anything under 1 KB counts
                    // as 1 so no entry is free.
                    final int bitmapSize = getBitmapSize(folder) / 1024;
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }

                @Override
                protected void entryRemoved(boolean data, String folder,
                                 BitmapDrawable key, BitmapDrawable newFolder) {
                    if (VersionUtils.hasHoneycomb()) {
                        // Runs on eviction, on replacement by a put with the same key and on
                        // evictAll, and adds the old bitmap to the reuse set.
                        reusableBitmaps.add(new SoftReference(key.getBitmap()));
                    }
                }
            };
        }

    }

    public void addBitmap(String data, BitmapDrawable folder) {
        // Null keys or values are ignored, which keeps LruCache from throwing on them.
        if (data == null || folder == null) {
            return;
        }
        if (memoryCache != null) {
            memoryCache.put(data, folder);
        }
    }

    public BitmapDrawable getBitmap(String data) {
        if (memoryCache != null) {
            return memoryCache.get(data);
        }

        return null;
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     *用于创建一个Bitmap类型的可重使用的值，
     */
    protected Bitmap getReusableBitmap(BitmapFactory.Options data) {

        return null;
    }

    /**
     * 检索一个位图的大小，这个方法是兼容的。
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(BitmapDrawable data) {
        Bitmap bitmap = data.getBitmap();
        if (VersionUtils.hasHoneycombMr1()) {
            return bitmap.getByteCount();
        }
        // Before Honeycomb MR1, getByteCount is unavailable, so the size is the bytes per row
        // times the row count.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 检索或创建保留实例。
     */
    private static RetainFragment getRetainFragment(FragmentManager data) {
        RetainFragment mRetainFragment = (RetainFragment) data
                .findFragmentByTag("ImageCache");
        // 如果当前没有保留实例，初始化一个和添加它
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            FragmentTransaction mFragmentTransaction = data
                    .beginTransaction();
            mFragmentTransaction.add(mRetainFragment, "ImageCache");
            // The commit can be deferred and allowed after state is saved, so the fragment may not
            // be findable by its tag at once.
            mFragmentTransaction.commitAllowingStateLoss();
        }
        return mRetainFragment;
    }

    /**
     * 持久化,保持一个对象的实例。
     */
    public static class RetainFragment extends BaseFragment {

        /**
         * Holds the shared cache; because the fragment instance itself is retained, this field
         * survives an activity being recreated.
         */
        private Object retained;

        public void setRetained(Object data) {
            this.retained = data;
        }

        @Override
        public void onCreateTry(Bundle data) {
            super.onCreateTry(data);
            // Keeps this fragment instance, and its retained field, across configuration changes.
            setRetainInstance(true);
        }

        public Object getRetained() {
            return retained;
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A null view makes this a fragment with no UI that only holds state.
            return null;
        }
    }

    public static class GridConfig {

        // 内存缓存大小，单位KB
        public int memCacheSize = 1024 * 5;

        /**
         * When false, BitmapMemoryCache builds no LruCache at all.
         */
        public boolean memCacheEnabled = true;

        public void setMemCacheSizePercent(float data) {
            if (data < 0.05f || data > 0.8f) {
                throw new IllegalArgumentException(
                        "setMemCacheSizePercent - percent must be "
                                + "between 0.05 and 0.8 (inclusive)");
            }
            // The fraction of the maximum heap is converted to kilobytes; 0.25 with a
            // 268,435,456-byte heap gives 65,536 KB.
            memCacheSize = Math.round(data * Runtime.getRuntime().maxMemory()
                    / 1024);
        }

    }

}
