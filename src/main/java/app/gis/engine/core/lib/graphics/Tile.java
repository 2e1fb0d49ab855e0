/*
 * A bitmap drawable for one map tile that also carries two caller-set flags, pending and
 * needs-reload. Both flags are volatile, so a write on one thread is seen by reads on others.
 */
package app.gis.engine.core.lib.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 一张瓦片图像及其加载状态
 */
public class Tile extends BitmapDrawable {

    private volatile boolean pending;
    private volatile boolean needsReload;

    public Tile(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    /**
     * @return 图像存在且未回收
     */
    public boolean isValid() {
        Bitmap bitmap = getBitmap();
        // A recycled bitmap cannot be drawn, so it counts as invalid just like a missing one.
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * @return 瓦片已取出但尚未完成绘制
     */
    public boolean isLoading() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isNeedsReload() {
        return needsReload;
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }
}
