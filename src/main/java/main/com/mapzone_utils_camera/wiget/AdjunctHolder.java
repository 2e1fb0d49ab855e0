/*
 * Shows one page of an attachment browser. For a record of type 2, setData shows a thumbnail of
 * the video; for any other type it shows the file decoded to about the screen size through
 * MediaHolder.decode. recycle clears the image.
 */
package main.com.mapzone_utils_camera.wiget;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ImageView;

import main.java.com.mz_map_adjunct.AdjunctRecord;

/**
 * 关联附件浏览的一页：照片显示图片，视频显示缩略图
 */
public class AdjunctHolder extends FrameLayout {

    private ImageView imageView;

    public AdjunctHolder(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setData(AdjunctRecord record) {
        if (record.getType() == 2) {
            // createVideoThumbnail returns null when no frame can be extracted, which leaves the
            // page blank.
            imageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(record.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
        } else {
            imageView.setImageBitmap(MediaHolder.decode(record.getPath(), getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels));
        }
    }

    /**
     * 切换到本页
     */
    public void onSelected() {
    }

    /**
     * 离开本页
     */
    public void onDeselected() {
    }

    public void recycle() {
        // Drops the shown bitmap so the page no longer holds the previous record's image.
        imageView.setImageBitmap(null);
    }
}
