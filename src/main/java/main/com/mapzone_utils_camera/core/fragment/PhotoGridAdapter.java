/*
 * Grid adapter that turns a list of media records into fixed-height cells, showing a play icon and
 * duration for videos and only the preview image for photos. Images are fetched through the
 * GridCallback supplied by the owning fragment: videos by their record, photos by their title
 * string. Each cell's holder stores a SortEntry whose rank is the record id, and the shared click
 * listener reads that rank to find the tapped record. setItems replaces the whole list without
 * notifying, so the caller must call notifyDataSetChanged afterwards.
 */
package main.com.mapzone_utils_camera.core.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.adapter.PhotoListAdapter;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.PhotoRecord;
import main.com.mapzone_utils_camera.model.VideoRecord;
import main.com.mapzone_utils_camera.download.DialogSizer;
import main.com.mapzone_utils_camera.image.GridCallback;

/**
 * 照片宫格模式适配器
 */
public class PhotoGridAdapter extends BaseAdapter {
    /**
     * Starts empty, so the grid shows nothing until setItems is called; setItems keeps the
     * caller's list reference rather than a copy.
     */
    private ArrayList<MediaRecord> items;
    private GridCallback callback;
    /**
     * Height in pixels applied to every newly inflated cell; PhotoGridFragment passes its computed
     * column width.
     */
    private final int itemHeight;
    private ViewClickListener itemClickListener;
    private final LayoutInflater inflater;

    public PhotoGridAdapter(Context context, GridCallback callback, int itemHeight) {
        inflater = LayoutInflater.from(context);
        this.callback = callback;
        this.itemHeight = itemHeight;
        items = new ArrayList<>();
    }

    public void setOnItemClickListener(ViewClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaRecord getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells are set up only on first inflation. Recycled views keep their holder, height and
        // click listener, and only bindItem runs again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_layout_grid_show_photo, parent, false);
            ViewGroup.LayoutParams layoutParam = convertView.getLayoutParams();
            layoutParam.height = itemHeight;
            ViewHolder holder = new ViewHolder();
            holder.preview = (ImageView) convertView.findViewById(R.id.im_preview_photo_item_grid_show_photo);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.im_play_icon_item_grid_show_photo);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_video_time_item_grid_show_photo);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_adjunc_name_item_grid_show_photo);
            convertView.setTag(holder);
            // The listener is attached here, so setOnItemClickListener must be called before the
            // grid creates its first cells; later changes do not reach cells already inflated.
            convertView.setOnClickListener(itemClickListener);
        }
        bindItem(convertView, getItem(position));
        return convertView;
    }

    /**
     * 绑定数据
     */
    private void bindItem(View convertView, MediaRecord item) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (item instanceof VideoRecord) {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.timeText.setVisibility(View.VISIBLE);
            VideoRecord video = (VideoRecord) item;
            // With no duration yet, the time view is handed to the image loader through the
            // preview's tag instead of receiving text here.
            if (video.getDuration() == 0) {
                holder.preview.setTag(holder.timeText);
            } else {
                holder.timeText.setText(video.getFormattedDuration());
            }
            callback.loadImage(video, holder.preview);
        } else if (item instanceof PhotoRecord) {
            holder.playIcon.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            // Photos load by title, which PhotoGridFragment also treats as the local file path.
            callback.loadImage(item.getTitle(), holder.preview);
        }
        // Names are shown only when DialogSizer is enabled, the same flag that adds label height
        // to the cells in PhotoGridFragment.
        if (DialogSizer.isEnabled()) {
            holder.nameText.setText(item.getName());
        }
        // A fresh entry on each bind keeps the rank in step with the record now shown in this
        // recycled cell. Records that are neither video nor photo still get their name and rank
        // bound.
        PhotoListAdapter.SortEntry entry = new PhotoListAdapter.SortEntry();
        entry.rank = item.getRecordId();
        holder.setItem(entry);
    }

    public void setItems(ArrayList<MediaRecord> items) {
        this.items = items;
    }

    /**
     * 视图holder
     */
    public static class ViewHolder {
        public PhotoListAdapter.SortEntry item;
        public ImageView preview;
        public ImageView playIcon;
        public TextView timeText;
        public TextView nameText;

        public ViewHolder() {
        }

        public void setItem(PhotoListAdapter.SortEntry item) {
            this.item = item;
        }
    }
}
