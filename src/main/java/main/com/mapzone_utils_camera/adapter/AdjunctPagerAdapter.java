/*
 * Supplies ViewPager pages for a list of AdjunctRecord items, each shown in an AdjunctHolder view.
 * instantiateItem takes a holder from a reuse pool or creates one, binds the record to it, adds it
 * to the container, tags it with its position and records it by position so getViewAt can find it.
 * destroyItem detaches the holder, calls recycle on it and puts it back in the pool. On
 * notifyDataSetChanged, getItemPosition marks only the page at the hosting activity's current
 * index for rebuilding.
 */
package main.com.mapzone_utils_camera.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;
import main.com.mapzone_utils_camera.wiget.AdjunctHolder;
import main.java.com.mz_map_adjunct.AdjunctRecord;

/**
 * 支持左右滑动查看的关联照片或视频适配器
 */
public class AdjunctPagerAdapter extends PagerAdapter {

    private ArrayList<AdjunctRecord> items;
    private Context context; // 上下文，用于创建视图并显示数据

    /**
     * Holders handed back by destroyItem; obtainView reuses these before it creates any new
     * holder.
     */
    private List<AdjunctHolder> recycledViews = new ArrayList<>();

    /**
     * Maps each position to the holder last instantiated there; instantiateItem replaces entries,
     * and destroyItem does not remove them.
     */
    private SparseArray<AdjunctHolder> activeViews = new SparseArray<>();
    public AdjunctPagerAdapter(Context context, ArrayList<AdjunctRecord> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Takes the oldest pooled holder first (index 0), so reuse goes in first-in, first-out order.
     */
    private AdjunctHolder obtainView() {
        if (recycledViews.size() > 0) {
            return recycledViews.remove(0); // 领取一个已创建的视图
        }
        // 创建一个新的视图对象
        return new AdjunctHolder(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public AdjunctHolder getViewAt(int position) {
        return activeViews.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AdjunctHolder view = obtainView();
        AdjunctRecord data = items.get(position);
        bindItem(view, data);
        container.addView(view); // 添加到容器中显示
        view.setTag(position);
        activeViews.put(position, view);
        return view;
    }

    private void bindItem(AdjunctHolder view, AdjunctRecord data) {
        view.setData(data);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        AdjunctHolder view = (AdjunctHolder) object;
        container.removeView(view); // 从容器中移出
        view.recycle();
        recycledViews.add(view); // 保留视图以便以后使用
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        // The context must be a VideoPlayActivity. The tag set in instantiateItem is compared with
        // the activity's current index, and POSITION_NONE makes ViewPager destroy and
        // re-instantiate just that page.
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
