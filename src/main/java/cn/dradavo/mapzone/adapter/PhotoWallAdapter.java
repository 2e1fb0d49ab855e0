/*
 * Lists photo items, each with a thumbnail and a name, and marks the one whose guid matches
 * selectedItem by showing its action buttons. The adapter keeps its own copy of the items, filled
 * by the constructor and by setPhotos. Each bind checks for the photo file on disk and decodes a
 * down-sampled thumbnail, falling back to a placeholder. Clicks on the row and on every button go
 * to one OnItemClickListener with the adapter position, so the listener tells them apart by the
 * clicked view.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.map.overlay.PhotoWallOverlay;
import app.map.overlay.PhotoWallOverlay.PhotoItem;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 照片墙底部的照片条：每项显示缩略图和名称，行的 tag 为照片的 mzguid。
 * 选中项显示 删除/添加到地图/查看/下载 按钮，本地没有原图时才显示下载。
 */
public class PhotoWallAdapter extends RecyclerView.Adapter<PhotoWallAdapter.PhotoHolder> {

    /**
     * Both callbacks get the adapter position, which can be RecyclerView.NO_POSITION if the item
     * was removed before layout finished.
     */
    public interface OnItemClickListener {
        /**
         * @param childrenView 被点击的控件（整行或行内按钮）
         * @param index        照片序号
         * @param tagetView    所在的行
         */
        void onItemClicked(View childrenView, int index, View tagetView);

        /**
         * 长按缩略图
         */
        void onPhotoClick(View childrenView, int index, View tagetView);
    }

    private Context context;
    /**
     * Owned list. The constructor and setPhotos copy entries into it rather than keeping the
     * caller's list.
     */
    private List<PhotoItem> photos = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private MapControl mapControl;
    private PhotoItem selectedItem;
    /**
     * Read only in onBindViewHolder, where it marks the add or the view button as selected.
     */
    private int displayMode = 0;
    /**
     * Target thumbnail edge in pixels, read once from the dimension resource.
     */
    private int thumbSize;

    public PhotoWallAdapter(Context context, List<PhotoItem> photos) {
        this.context = context;
        this.photos.addAll(photos);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.photo_wall_iv_w);
    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setPhotos(List<PhotoItem> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
        notifyDataSetChanged();
    }

    /**
     * 0 浏览，1 查看大图，2 在地图上定位
     */
    public void setDisplayMode(int displayMode) {
        // No refresh happens here, so the new mode shows on the next bind.
        this.displayMode = displayMode;
    }

    public void setSelectedItem(PhotoItem selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, so changes made through it bypass notification.
     */
    public List<PhotoItem> getItems() {
        return photos;
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_photo_wall, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhotoHolder holder, int position) {
        PhotoItem item = photos.get(position);
        // An item without a record gets an empty guid and name and has no local file.
        String guid = item.photoRecord == null ? "" : item.photoRecord.getMzguid();
        holder.itemView.setTag(guid);
        holder.nameView.setText(item.photoRecord == null ? "" : item.photoRecord.getName());

        File file = item.photoRecord == null ? null
                : new File(PhotoWallOverlay.getPhotoFilePath(item.photoRecord, context), item.photoRecord.getName());
        // A missing file, or a decode that returns null, leaves the network placeholder image.
        boolean local = file != null && file.exists();
        Bitmap thumb = local ? decodeThumb(file.getAbsolutePath()) : null;
        if (thumb != null) {
            holder.photoView.setImageBitmap(thumb);
        } else {
            holder.photoView.setImageResource(R.drawable.photo_by_network2);
        }

        // Selection is matched by guid rather than by object identity, so a reloaded item with the
        // same guid stays selected.
        boolean selected = selectedItem != null && selectedItem.photoRecord != null && guid.equals(selectedItem.photoRecord.getMzguid());
        holder.itemView.setBackgroundColor(selected ? Color.parseColor("#FF1E88E5") : Color.TRANSPARENT);
        int buttons = selected ? View.VISIBLE : View.GONE;
        holder.deleteView.setVisibility(buttons);
        holder.addView.setVisibility(buttons);
        holder.viewView.setVisibility(buttons);
        // Download is offered only when the selected photo has no local file.
        holder.downloadView.setVisibility(selected && !local ? View.VISIBLE : View.GONE);
        // Mode 2 marks the add button and mode 1 marks the view button. Mode 0 marks neither.
        holder.addView.setSelected(selected && displayMode == 2);
        holder.viewView.setSelected(selected && displayMode == 1);
    }

    private Bitmap decodeThumb(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample size while both halved dimensions stay at least thumbSize. For
        // example, a 4000 by 3000 photo with thumbSize 200 stops at 8, because another halving
        // would leave 187 rows, so it decodes to 500 by 375.
        while (options.outWidth / (sample * 2) >= thumbSize && options.outHeight / (sample * 2) >= thumbSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photoView;
        TextView nameView;
        View deleteView;
        View addView;
        View viewView;
        View downloadView;

        PhotoHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.pw_iv_photo);
            nameView = itemView.findViewById(R.id.pw_tv_name);
            deleteView = itemView.findViewById(R.id.pw_iv_delete);
            addView = itemView.findViewById(R.id.pw_iv_tianjia);
            viewView = itemView.findViewById(R.id.pw_iv_chakan);
            downloadView = itemView.findViewById(R.id.pw_iv_download);
            // The row and all four buttons share this holder as their click listener.
            itemView.setOnClickListener(this);
            deleteView.setOnClickListener(this);
            addView.setOnClickListener(this);
            viewView.setOnClickListener(this);
            downloadView.setOnClickListener(this);
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onPhotoClick(v, getAdapterPosition(), PhotoHolder.this.itemView);
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClicked(v, getAdapterPosition(), itemView);
            }
        }
    }
}
