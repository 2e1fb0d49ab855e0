/*
 * Shows photo groups in a RecyclerView, one row per group: the row's date text comes from the
 * group's first record and an AdjunctItemView draws the group as a grid. Row height is worked out
 * from the item count, a column count from DialogSizer, the screen width and a text height.
 * Records can be removed by id through removeById, or by flat offsets across all groups through
 * groupByPosition, which turns each offset into a group index and item index before removeEntries
 * deletes them. Both removal paths drop a group once it would be left empty, so every shown group
 * keeps at least one record.
 */
package main.com.mapzone_utils_camera.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.download.DialogSizer;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.photo.view.AdjunctItemView;
import main.com.mapzone_utils_camera.image.GridCallback;

/**
 * 照片列表的适配器，按分组显示照片
 */
public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder> {

    private List<ArrayList<MediaRecord>> groups;
    private Context context;
    private LayoutInflater inflater;

    private ViewClickListener adjunctSource;
    private GridCallback callback;

    /**
     * Static and written by every constructor, so all instances use the value set by the most
     * recently built adapter.
     */
    public static int textHeight;
    /**
     * 每行显示的照片列数
     */
    private final int columns;

    public PhotoListAdapter(Context context,
                            List<ArrayList<MediaRecord>> groups,
                            GridCallback callback) {
        // A null list becomes an empty one so that getItemCount and the lookups by index work.
        if (groups == null) {
            groups = new ArrayList<>();
        }
        this.groups = groups;
        this.context = context;
        this.columns = DialogSizer.getDialogSize();
        // The text height is added to each grid cell only when DialogSizer is enabled; otherwise
        // it is 0 and cells are square.
        if (DialogSizer.isEnabled()) {
            textHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_item_textheight);
        } else {
            textHeight = 0;
        }
        inflater = LayoutInflater.from(context);
        this.callback = callback;
    }

    /**
     * offset is a record's flat index across all groups in order; groupByPosition fills groupIndex
     * and itemIndex from it; rank is not read in this class.
     */
    public static class SortEntry implements Serializable {
        public int offset;
        public int groupIndex;
        public int itemIndex;
        public int rank = -1;
    }

    private Comparator<SortEntry> orderComparator = new Comparator<SortEntry>() {
        @Override
        public int compare(SortEntry lhs, SortEntry rhs) {
            return lhs.offset < rhs.offset ? -1 : 1;
        }
    };

    /**
     * Needs entries sorted by offset, with indices set by groupByPosition. offset counts groups
     * removed so far and shifts later group indices down; itemIndex counts earlier removals in the
     * same group. Example: group [a,b,c,d] with item indices 1 and 3 removes b, then index 3-1=2,
     * which is d.
     */
    private void removeEntries(List<SortEntry> ranks) {
        List<MediaRecord> group = null;
        int groupIndex = -1;
        int itemIndex = 0;
        int offset = 0;
        for (SortEntry entry : ranks) {
            entry.groupIndex -= offset;
            if (groupIndex == entry.groupIndex) {
                itemIndex++;
                entry.itemIndex -= itemIndex;
            } else {
                group = groups.get(entry.groupIndex);
                groupIndex = entry.groupIndex;
                itemIndex = 0;
            }
            if (group == null) {
                continue;
            }
            // A group holding one record is removed whole rather than left empty; groupIndex is
            // reset so the next entry fetches its group again.
            if (group.size() == 1) {
                groups.remove(entry.groupIndex);
                offset++;
                groupIndex = -1;
                continue;
            }
            group.remove(entry.itemIndex);
        }
        notifyDataSetChanged();
    }

    public void setAdjunctSource(ViewClickListener source) {
        this.adjunctSource = source;
    }

    /**
     * Adds up the sizes of all groups before index; with sizes [3,2,4] and index 2 it returns 5.
     * onBindViewHolder passes this on as the row's starting flat index.
     */
    public int itemsBefore(int index) {
        if (index == 0) {
            return 0;
        }
        int count = 0;
        for (int i = index - 1; i >= 0; i--) {
            count += groups.get(i).size();
        }
        return count;
    }

    /**
     * Each group is scanned from its end. Only the first match is removed, followed by a single
     * notify; when no record matches, nothing changes and nothing is notified.
     */
    public void removeById(int recordId) {
        for (int outer = 0; outer < groups.size(); outer++) {
            ArrayList<MediaRecord> group = groups.get(outer);
            for (int inner = group.size() - 1; inner >= 0; inner--) {
                if (group.get(inner).getRecordId() == recordId) {
                    group.remove(inner);
                    if (group.size() == 0) {
                        groups.remove(outer);
                    }
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        int index = itemsBefore(position);
        ArrayList<MediaRecord> items = groups.get(position);
        // Assumes the group is not empty; both removal paths keep that true.
        holder.dateView.setText(items.get(0).getDescription());
        holder.showView.setData(position, index, items, adjunctSource, callback);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams)holder.showView.getLayoutParams();
        // Number of rows times cell height. Example: 7 items, 3 columns, screen width 1080 and
        // textHeight 40 give ceil(7/3)=3 rows of 360+40, which is 1200 px.
        params.height = (int)Math.ceil(items.size() * 1f / columns) *
                (CameraParams.getScreenWidth(context) / columns + textHeight);
        holder.showView.setLayoutParams(params);
    }

    /**
     * The list is replaced at once. The refresh is posted to the UI thread only when the context
     * is an Activity; for any other context no refresh is sent.
     */
    public void setGroups(List<ArrayList<MediaRecord>> groups) {
        this.groups = groups;
        if (context != null && context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(
                inflater.inflate(R.layout.photo_list_item, parent, false));
    }

    /**
     * After sorting, the running total counts the items through group i. Each entry with an offset
     * below that total belongs to group i at offset minus the items before it. Example: sizes
     * [3,2] and offset 4 give total 3 at i=0, which is not above 4, then total 5 at i=1, so
     * groupIndex 1 and itemIndex 4+2-5=1. Offsets must be below the total item count, because
     * entries left unassigned keep their old indices.
     */
    public void groupByPosition(List<SortEntry> ranks) {
        if (ranks == null) {
            return;
        }
        Collections.sort(ranks, orderComparator);
        SortEntry toItem;
        int offset = 0;
        int entryIndex = 0;
        int count = this.getItemCount();
        int size = ranks.size();
        for (int i = 0; i < count; i++) {
            int itemCount = groups.get(i).size();
            offset += itemCount;
            while (entryIndex < size) {
                toItem = ranks.get(entryIndex);
                if (offset > toItem.offset) {
                    toItem.groupIndex = i;
                    toItem.itemIndex = toItem.offset + itemCount - offset;
                    entryIndex++;
                    continue;
                }
                if (offset > toItem.offset) {
                    entryIndex++;
                    continue;
                }
                break; // 该项属于后面的分组
            }
            // Stops walking groups once every entry has been placed.
            if (entryIndex == size) {
                break; // 搜索结束
            }
        }
        removeEntries(ranks);
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size() : 0;
    }

    // 使用 ViewHolder 缓存列表项视图
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        AdjunctItemView showView; // 显示照片或显示关联照片
        TextView dateView; // 显示照片日期

        public PhotoViewHolder(View itemView) {
            super(itemView);
            showView = itemView.findViewById(R.id.photo_list_item_show);
            dateView = itemView.findViewById(R.id.photo_list_item_datetime);
        }
    }
}
