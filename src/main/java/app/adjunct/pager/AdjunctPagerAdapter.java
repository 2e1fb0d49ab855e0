/*
 * Supplies ViewPager pages that preview attachment files, one AdjunctPreviewView per list entry,
 * each bound to its AdjunctFileInfo and tagged with its position. Views are cached by position, so
 * getOrCreateView can hand out a page built before the pager asks for it. destroyItem only
 * detaches a view and disables its display, leaving it in the cache for reuse. getItemPosition
 * asks the hosting ShowAdjunctActivity for its current index, so the context passed in must be
 * that activity.
 */
package app.adjunct.pager;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.lorvetec.camera.activity.ShowAdjunctActivity;
import com.lorvetec.camera.view.AdjunctPreviewView;
import com.calvira.dradavo.base.model.AdjunctFileInfo;

import java.util.List;

import main.com.mapzone_utils_camera.download.AttachmentDownloader;

public class AdjunctPagerAdapter extends PagerAdapter {

    private Context context;

    private List<AdjunctFileInfo> items;

    private AttachmentDownloader.AttachmentCallback listener;

    /**
     * Keyed by adapter position. destroyItem never removes entries, so a later instantiateItem or
     * getOrCreateView for the same position gets the same view back.
     */
    private SparseArray<AdjunctPreviewView> viewCache = new SparseArray<>();

    public AdjunctPagerAdapter(Context context, List<AdjunctFileInfo> items, AttachmentDownloader.AttachmentCallback callback) {
        this.context = context;
        this.items = items;
        this.listener = callback;
    }

    /**
     * Returns the cached view for the position, or a new unbound one. Callers do the binding,
     * tagging and caching themselves.
     */
    private AdjunctPreviewView createView(int pos) {
        if (viewCache.size() > 0 && viewCache.get(pos) != null) {
            return viewCache.get(pos);
        } else {
            AdjunctPreviewView view = new AdjunctPreviewView(context);
            return view;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public AdjunctPreviewView getOrCreateView(int pos) {
        AdjunctPreviewView view;
        if (viewCache.size() > 0 && viewCache.get(pos) != null) {
            view = viewCache.get(pos);
        } else {
            view = createView(pos);
            bindItem(view, items.get(pos));
            view.setTag(pos);
            viewCache.put(pos, view);
        }
        return view;
    }

    public AdjunctFileInfo getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        AdjunctPreviewView view = createView(position);
        view.setActivityDownloadAdjunctListen(listener);
        bindItem(view, items.get(position));
        collection.addView(view);
        view.setTag(position);
        viewCache.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        AdjunctPreviewView view = (AdjunctPreviewView) object;
        container.removeView(view);
        view.disableDisplay();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returning POSITION_NONE for the page at the activity's current index makes ViewPager destroy
     * and re-instantiate only that page after notifyDataSetChanged. Every other page is kept. The
     * cast needs every page to carry an Integer position tag, which instantiateItem and
     * getOrCreateView set.
     */
    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        ShowAdjunctActivity activity = (ShowAdjunctActivity) context;
        int currentIndex = activity.getCurrentIndex();
        int tag = (int) view.getTag();
        return currentIndex == tag ? POSITION_NONE : POSITION_UNCHANGED;
    }

    private void bindItem(AdjunctPreviewView view, AdjunctFileInfo item) {
        view.setData(item);
    }
}
