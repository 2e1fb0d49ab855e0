/*
 * Supplies ViewPager pages for a list of MediaRecord items, each shown in a MediaHolder view.
 * Holders are kept by position in activeViews and are never pooled across positions. getViewAt can
 * build and bind the holder for a position before ViewPager asks for it, and instantiateItem then
 * reuses that same holder and binds it again. destroyItem detaches the holder and calls recycle on
 * it but keeps it cached, so coming back to that position reuses it. getItemPosition rebuilds only
 * the page at the hosting activity's current index.
 */
package main.com.mapzone_utils_camera.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;
import main.com.mapzone_utils_camera.wiget.MediaHolder;

/**
 * 支持左右滑动查看的图片适配器
 */
public class PhotoPagerAdapter extends PagerAdapter {

    /**
     * 需要显示的照片对象
     */
    private ArrayList<MediaRecord> photos;
    private Context context; // 上下文，用于创建视图并显示数据

    // 按位置缓存的视图，key是position，value是MediaHolder
    private SparseArray<MediaHolder> activeViews = new SparseArray<>();

    /**
     * 创建一个照片浏览适配器
     *
     * @param photos  需要浏览的所有照片
     * @param context 当前界面的上下文
     */
    public PhotoPagerAdapter(Context context, ArrayList<MediaRecord> photos) {
        this.context = context;
        this.photos = photos;
    }


    /**
     * Returns the holder cached for this exact position, or a new one; a holder is never taken
     * from another position.
     */
    private MediaHolder obtainView(int position) {
        if (activeViews.size() > 0 ) {
            if (activeViews.get(position) != null) {
                return activeViews.get(position); // 领取一个已创建的视图
            }
        }
        // 创建一个新的视图对象
        return new MediaHolder(context);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    /**
     * When the position is not cached yet, it creates, binds, tags and caches a holder without
     * adding it to any container.
     */
    public MediaHolder getViewAt(int position) {
        if (activeViews.size() > 0) {
            if (activeViews.get(position) != null) {
               return activeViews.get(position);
            }
        }

        MediaHolder view = obtainView(position);
        MediaRecord data = photos.get(position);
        bindItem(view, data);
        view.setTag(position);
        activeViews.put(position, view);
        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MediaHolder view = obtainView(position);
        MediaRecord data = photos.get(position);
        // Binding again is needed because destroyItem may have called recycle on this cached
        // holder.
        bindItem(view, data);
        container.addView(view); // 添加到容器中显示
        view.setTag(position);
        activeViews.put(position, view);
        return view;
    }

    private void bindItem(MediaHolder view, MediaRecord data) {
        view.setData(data);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        MediaHolder view = (MediaHolder) object;
        // The holder stays in activeViews, so one holder is kept for each position that has been
        // visited.
        container.removeView(view); // 从容器中移出
        view.recycle();
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        // The context must be a VideoPlayActivity; the page whose tag matches its current index
        // gets POSITION_NONE and is re-instantiated.
        if (((VideoPlayActivity)context).getCurrentIndex() ==
                (Integer)view.getTag()) {
            return POSITION_NONE; // 表明视图需要更新
        }
        return POSITION_UNCHANGED; // 表明视图不需要更新
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
