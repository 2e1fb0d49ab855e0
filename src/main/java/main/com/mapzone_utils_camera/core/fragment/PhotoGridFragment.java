/*
 * Fragment that shows the host activity's media records in a GridView and opens the video player
 * on tap. On each resume it asks the host, which must be an MPhotoGridActivity, to load the
 * records. It numbers them 0 to n-1 as record ids, sorts the list in place by the current sort
 * mode and pushes it to the adapter. A tap maps the cell's rank back to a record and to that
 * record's index in the sorted list. If the record's file is on disk, the player opens at that
 * index; otherwise the attachment is downloaded first and the player opens when the download
 * succeeds. Removals edit the same list and re-sort it.
 */
package main.com.mapzone_utils_camera.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import main.com.mapzone_utils_camera.adapter.PhotoListAdapter;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.download.AttachmentDownloader;
import main.com.mapzone_utils_camera.download.DialogSizer;
import main.com.mapzone_utils_camera.image.GridCallback;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.com.mapzone_utils_camera.photo.activity.PhotoLoader;

/**
 * 宫格布局照片列表Fragment
 */
public class PhotoGridFragment extends BasePhotoFragment {
    /**
     * Must be set through setColumnCount before the view is created, because initView reads it for
     * both the column count and the cell height.
     */
    private int columnCount;
    private GridCallback callback;
    private PhotoGridAdapter adapter;
    private ArrayList<MediaRecord> items;
    private Collator collator;
    /**
     * Sort modes: 0 timestamp descending, 1 timestamp ascending (the default), 2 name ascending, 3
     * name descending. Any other value falls back to timestamp ascending.
     */
    private int sortMode = 1;
    /**
     * Position of the last resolved record in the sorted list. findItemById sets it as a side
     * effect, and it is read when the player opens.
     */
    public int selectedIndex = 0;

    /**
     * Cell height is the screen width divided by the column count and rounded, plus 42dp when
     * DialogSizer is enabled. For example, 1080px over 3 columns gives 360, or 486 at density 3
     * with the flag on.
     */
    private int computeColumnWidth(int numColumns) {
        double screenWidth = getResources().getDisplayMetrics().widthPixels;
        Double.isNaN(screenWidth);
        double percentScreen = 1d;
        Double.isNaN(percentScreen);
        double columnWidth = screenWidth * percentScreen;
        double columns = numColumns;
        Double.isNaN(columns);
        return (int) Math.round(columnWidth / columns)
                + (DialogSizer.isEnabled() ? ((int) (42 * getResources().getDisplayMetrics().density)) : 0);
    }

    /**
     * Runs after a missing attachment has been downloaded: it redraws the grid, then opens the
     * player at the index chosen by the tap.
     */
    private AttachmentDownloader.CameraAttachmentCallback refreshListener
            = new AttachmentDownloader.CameraAttachmentCallback() {
        @Override
        public void onSuccess(MediaRecord media) {
            adapter.notifyDataSetChanged();
            openVideoPlayer(items, selectedIndex);
        }
    };

    private ViewClickListener itemClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View itemView) {
            Context context = itemView.getContext();
            PhotoGridAdapter.ViewHolder holder = (PhotoGridAdapter.ViewHolder) itemView.getTag();
            int id = holder.item.rank;
            // This call also updates selectedIndex, so the player below opens on the tapped
            // record.
            MediaRecord item = findItemById(id);
            if (item == null) {
                Toast.makeText(itemView.getContext(), "没有获取到附件信息", Toast.LENGTH_LONG).show();
                return;
            }
            // The title serves as the local file path here.
            if (fileExists(item.getTitle())) {
                openVideoPlayer(items, selectedIndex);
            } else {
                AttachmentDownloader.downloadCameraAttachment(context, item, refreshListener);
            }
        }
    };

    /**
     * Linear search by record id. Ids are assigned before sorting, so they stay fixed while
     * positions change with the sort mode.
     */
    private MediaRecord findItemById(int id) {
        for (int i = 0; i < items.size(); i++) {
            MediaRecord item = items.get(i);
            if (item.getRecordId() == id) {
                selectedIndex = i;
                return item;
            }
        }
        return null;
    }


    /**
     * The name modes use the collator that initView creates together with the adapter; sorting
     * runs only once the adapter exists.
     */
    private Comparator<MediaRecord> createComparator(int mode) {
        switch (mode) {
            case 2:
                return new Comparator<MediaRecord>() {
                    @Override
                    public int compare(MediaRecord a, MediaRecord b) {
                        return collator.compare(a.getName(), b.getName());
                    }
                };
            case 3:
                return new Comparator<MediaRecord>() {
                    @Override
                    public int compare(MediaRecord a, MediaRecord b) {
                        return collator.compare(b.getName(), a.getName());
                    }
                };
            case 1:
                return new Comparator<MediaRecord>() {
                    public int compare(MediaRecord a, MediaRecord b) {
                        // Maps the long difference to -1, 0 or 1 instead of casting it, because an
                        // int cast of a large difference can flip its sign.
                        long diff = a.getTimestamp() - b.getTimestamp();
                        return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
                    }
                };
            case 0:
                return new Comparator<MediaRecord>() {
                    public int compare(MediaRecord a, MediaRecord b) {
                        long diff = b.getTimestamp() - a.getTimestamp();
                        return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
                    }
                };
        }
        // Fallback for unknown modes; it orders the same way as mode 1.
        return new Comparator<MediaRecord>() {
            public int compare(MediaRecord a, MediaRecord b) {
                long diff = a.getTimestamp() - b.getTimestamp();
                return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
            }
        };
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_layout_grid_show_photo, container, false);
        initView(root);
        return root;
    }

    private void initView(View root) {
        collator = Collator.getInstance(Locale.CHINA);
        // The host activity must be MPhotoGridActivity. Its photo loader becomes the adapter's
        // image callback, and onDestroyTry calls destroy on it.
        callback = ((MPhotoGridActivity) getActivity()).getPhotoLoader();
        GridView photoGv = (GridView) root.findViewById(R.id.gv_show_photo_fragment);
        photoGv.setNumColumns(columnCount);
        adapter = new PhotoGridAdapter(getContext(), callback, computeColumnWidth(columnCount));
        adapter.setOnItemClickListener(itemClickListener);
        photoGv.setAdapter(adapter);
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    /**
     * Before the view and the first load exist, only the mode is stored; the next load applies it.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        if (adapter != null && items != null) {
            refreshAdapter(items);
        }
    }

    @Override
    public void onDestroyTry() {
        callback.destroy();
        System.gc();
    }

    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        // Reloads on every resume, rebuilding ids and order from scratch.
        loadPhotos();
    }

    /**
     * 加载照片
     */
    public void loadPhotos() {
        PhotoLoader.LoadCallback loadCallback = new PhotoLoader.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<MediaRecord> photos) {
                items = photos;
                int count = 0;
                for (MediaRecord item : photos) {
                    // Ids follow load order, 0 to n-1, and are assigned before any sort; the click
                    // listener and the removal methods match on these ids.
                    item.setRecordId(count++);
                }
                refreshAdapter(photos);
            }
        };
        ((MPhotoGridActivity) getActivity()).handlePhotoClick(loadCallback);
    }

    private void refreshAdapter(ArrayList<MediaRecord> items) {
        PhotoGridAdapter photoGridAdapter = adapter;
        // Sorts in place. The list passed in is always the field's list, so items and the adapter
        // share one sorted order and tap indices match grid positions.
        items = sortItems(items);
        photoGridAdapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private ArrayList<MediaRecord> sortItems(ArrayList<MediaRecord> items) {
        // Collections.sort is stable, so records that compare equal keep their earlier relative
        // order.
        Collections.sort(items, createComparator(sortMode));
        return items;
    }

    @Override
    public void removeById(int id) {
        // Removes only the first record with this id, then re-sorts and redraws; an unknown id
        // just redraws.
        for (int i = 0; i < items.size(); i++) {
            MediaRecord record = items.get(i);
            if (record.getRecordId() == id) {
                items.remove(i);
                break;
            }
        }
        refreshAdapter(items);
    }

    @Override
    public void removeByIds(ArrayList<Integer> ids) {
        // A null list is ignored without a redraw. Each id removes at most one record, and the
        // grid refreshes once at the end.
        if (ids == null) {
            return;
        }
        for (Integer id : ids) {
            for (int i = 0; i < items.size(); i++) {
                MediaRecord record = items.get(i);
                if (record.getRecordId() == id) {
                    items.remove(i);
                    break;
                }
            }
        }
        refreshAdapter(items);
    }

    @Override
    public void onPhotosLoaded(List<PhotoListAdapter.SortEntry> parcels) {

    }
}
