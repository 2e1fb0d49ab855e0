/*
 * Binds asynchronously loaded bitmaps to ImageViews. loadImage first looks in the shared memory
 * cache. On a miss, it shows a RefBitmapDrawable placeholder that points to a new CacheEntry task
 * and runs the task on a private thread pool. Because the view's drawable points to its task, a
 * reused view cancels stale work, and a finished task draws only if the view still points to it.
 * Tasks can be held while pauseWork is set, and destroy stops the pool and clears the cache.
 */
package main.com.mapzone_utils_camera.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lorvetec_utils_camera.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.VideoRecord;
import main.com.mapzone_utils_camera.photo.view.RefBitmapDrawable;

public abstract class ImageCache {

    /**
     * 管理数量
     */
    private static final int CORE_POOL_SIZE;
    private static final int MAXIMUM_POOL_SIZE;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    //线程池
    private final ThreadPoolExecutor mExecutor;

    /**
     * 工作队列
     */
    private final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue(128);

    /**
     * 获取核心线程数
     */

    static {
        // With 8 processors the core size is min(7, 4) = 4 and the maximum is 17; with 2
        // processors the core is max(2, 1) = 2 and the maximum is 5.
        CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
        MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    }

    /**
     * 线程工厂
     */
    private final static ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable data) {
            return new Thread(data, "ImageWorker #" + mCount.getAndIncrement());
        }

    };

    /**
     * 是否淡入显示
     */
    private boolean fadeIn = true;

    /**
     * 默认背景的图片
     */
    private Bitmap loadingBitmap;

    /**
     * 是否提前结束加载任务
     */
    private boolean exitTasksEarly = false;

    /**
     * 暂停和重新启动的处理任务
     */
    protected boolean pauseWork = false;

    /**
     * 对象锁，同步锁
     */
    private final Object pauseWorkLock = new Object();

    // 资源
    protected Resources resources;

    // 默认缓存设置
    private BitmapMemoryCache.GridConfig cacheParams;

    // 前台任务是否销毁
    private boolean destroyed = false;

    // 图片缓存类
    private BitmapMemoryCache imageCache;

    protected ImageCache(Context data) {
        resources = data.getResources();
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS, POOL_WORK_QUEUE,
                THREAD_FACTORY, new ThreadPoolExecutor.DiscardOldestPolicy());
        // Idle core threads also time out after 30 seconds, so an unused loader holds no threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    // 在后台线程中处理数据并返回位图
    protected abstract Bitmap processBitmap(Object data);

    /**
     * 获取绑定到ImageView的任务的引用(如果有的话)。
     */
    private static CacheEntry getBitmapWorkerTask(ImageView data) {
        if (data != null) {
            final Drawable drawable = data.getDrawable();
            // Only placeholder drawables carry a task; a view showing a finished image has none.
            if (drawable instanceof RefBitmapDrawable) {

                final RefBitmapDrawable refBitmapDrawable = (RefBitmapDrawable) drawable;
                return refBitmapDrawable.getReference();
            }
        }
        return null;
    }

    /**
     * 销毁方法
     */
    public void destroy() {
        // Set first, so pending tasks return null and any task that finishes later does not touch
        // its view.
        destroyed = true;
        mExecutor.shutdownNow();
        // Runs on AsyncTask's own executor, as mExecutor is already shut down; since the cache is
        // shared through the retained fragment, this empties it for every loader using it.
        clearCacheAsync();
    }

    protected BitmapMemoryCache getImageCache() {
        return imageCache;
    }

    /**
     * 设置图片
     */
    public void loadImage(Object data, ImageView folder) {
        if (data == null) {
            return;
        }

        String title = data instanceof String ? String.valueOf(data) : ((data instanceof MediaRecord) ? ((MediaRecord) data).getTitle() : "");

        // The view must be non-null from here on; an empty title or a missing file shows the fixed
        // empty-grid image.
        if (TextUtils.isEmpty(title) || !new File(title).exists()) {
            folder.setImageResource(R.drawable.image_grid_empty);
            return;
        }

        BitmapDrawable value = null;
        if (imageCache != null) {
            value = imageCache.getBitmap(title);
        }

        // A cache hit is shown at once with no fade.
        if (value != null) {
            folder.setImageDrawable(value);
        } else if (cancelPotentialWork(data, folder)) {
            final CacheEntry task = new CacheEntry(folder);
            // The placeholder must be set on the view before the task runs, because the task
            // checks that the view still points to it before decoding and before drawing.
            final RefBitmapDrawable asyncDrawable = new RefBitmapDrawable(
                    resources, loadingBitmap, task);
            folder.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(mExecutor, data);
        }
    }

    /**
     * 此方法决定如果有必要的话取消加载任务的加载任务
     */
    public static boolean cancelPotentialWork(Object data, ImageView data1) {
        final CacheEntry bitmapWorkerTask = getBitmapWorkerTask(data1);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            //如果bitmapData还没有被设置（可能是这个工作进程还没有真正开始）
            //或者它不匹配新的数据
            if (bitmapData == null || !bitmapData.equals(data)) {
                //取消之前的任务
                bitmapWorkerTask.cancel(true);
            } else {
                //相同的路径
                return false;
            }
        }
        // 没有加载相同数据的任务，需要开始新的任务
        return true;
    }

    /**
     * 清除缓存的图像。
     */
    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    public void setLoadingImage(int data) {
        // Used as the placeholder image and as the background during the fade.
        loadingBitmap = BitmapFactory.decodeResource(resources, data);
    }

    /**
     * 添加一个图像缓存实例。
     */
    public void addImageCache(FragmentManager data,
                              BitmapMemoryCache.GridConfig folder) {
        // Until this is called, imageCache is null and every load decodes again.
        cacheParams = folder;
        imageCache = BitmapMemoryCache.getInstance(data, cacheParams);
    }

    /**
     * 设置显示BitmapDrawable ImageView，处理填充效果。
     */
    private void setImageDrawableWithFade(ImageView data, Drawable folder) {
        if (fadeIn) {
            // 创建一个TransitionDrawable淡入位图到ImageView
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(resources.getColor(R.color.transparent)),
                    folder});
            // 设置背景非过渡
            data.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));
            data.setImageDrawable(td);
            // The transition fades from transparent to the image over 200 ms.
            td.startTransition(200);
        } else {
            data.setImageDrawable(folder);
        }
        // 清除背景
        data.setBackgroundColor(resources.getColor(R.color.transparent));
    }

    /**
     * 在后台线程中清除缓存。
     */
    public void clearCacheAsync() {
        new CacheAsyncTask().execute(0);
    }

    /**
     * 线程处理的任务异步为ImageView创建图片
     */
    public class CacheEntry extends AsyncTask<Object, Void, BitmapDrawable> {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;

        public CacheEntry(ImageView data) {
            imageViewReference = new WeakReference<ImageView>(data);
        }

        @Override
        protected BitmapDrawable doInBackground(Object... data) {
            if (destroyed) {
                return null;
            }

            // The data is recorded only once the task starts, which is why cancelPotentialWork
            // treats null as no match.
            this.data = data[0];
            //使用key
            String title = this.data instanceof String ? String.valueOf(this.data) : ((this.data instanceof MediaRecord) ? ((MediaRecord) this.data).getTitle() : "");
            Bitmap bitmap = null;
            // 线程安排
            synchronized (pauseWorkLock) {
                // Threads wait while pauseWork is set; onCancelled wakes them so a cancelled task
                // can leave, and an interrupt is logged before the condition is checked again.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Decoding is skipped when the task was cancelled, when the view was collected or
            // rebound to another task, or when exitTasksEarly is set.
            if (!isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = processBitmap(data[0]);
            }

            // 如果获取了一个位图，创建一个drawable，并添加它缓存
            BitmapDrawable drawable = null;
            if (bitmap != null) {
                drawable = new BitmapDrawable(resources, bitmap);
                if (imageCache != null) {
                    // The result is cached even if the task is cancelled after decoding, so a
                    // later load can still hit it.
                    imageCache.addBitmap(title, drawable);
                }
            }

            return drawable;
        }


        @Override
        protected void onPostExecute(BitmapDrawable data) {
            // 已销毁则不再处理
            if (destroyed) {
                return;
            }

            if (isCancelled() || exitTasksEarly) {
                // A cancelled or early-exit result is dropped here, even though it may already be
                // in the cache.
                data = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (data != null && imageView != null) {
                setImageDrawableWithFade(imageView, data);

                if (this.data instanceof VideoRecord) {
                    VideoRecord tempData = (VideoRecord) this.data;

                    // For videos, the view's tag, when set, must be a TextView, which receives the
                    // duration stored by the decoder.
                    Object tag = imageView.getTag();
                    if (tag != null) {
                        ((TextView) tag).setText(tempData.getFormattedDuration());
                    }
                }
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable data) {
            super.onCancelled(data);

            synchronized (pauseWorkLock) {
                // Wakes any task waiting in doInBackground so the cancelled one can exit.
                pauseWorkLock.notifyAll();
            }

        }

        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();

            final CacheEntry bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // The view is returned only if its current placeholder still points to this task, so a
            // rebound view is never overwritten.
            if (this == bitmapWorkerTask) {
                return imageView;

            }

            return null;
        }

    }

    /**
     * 异步任务,实现了清除Cache的功能
     */
    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // The argument must be an Integer; 0 clears the memory cache and other values do
            // nothing.
            switch ((Integer) params[0]) {
                case 0:
                    clearCache();
                    break;
            }
            return null;
        }

    }

}
