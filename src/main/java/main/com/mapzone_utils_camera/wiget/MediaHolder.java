/*
 * Shows one page of a media browser that holds both an ImageView and a VideoView and makes one of
 * them visible. A record of media type 2 is loaded into the VideoView; any other type is decoded
 * to about the screen size into the ImageView. play and pause act only on a loaded video. recycle
 * stops playback, clears the image and forgets the record.
 */
package main.com.mapzone_utils_camera.wiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import main.com.mapzone_utils_camera.image.BitmapLoader;
import main.com.mapzone_utils_camera.model.MediaRecord;

/**
 * 附件浏览的一页：照片显示图片，视频用VideoView播放
 */
public class MediaHolder extends FrameLayout {

    private ImageView imageView;
    private VideoView videoView;
    private MediaRecord record;

    public MediaHolder(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setData(MediaRecord record) {
        this.record = record;
        // 文件的完整路径保存在title中
        if (record.getMediaType() == 2) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(record.getTitle());
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(decode(record.getTitle(), getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels));
        }
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, reads only the image size into
     * options. BitmapLoader.calculateInSampleSize turns that size and the target size into a
     * subsampling factor, and the second pass decodes at that factor. The method is
     * package-private so that AdjunctHolder can use it too.
     */
    static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapLoader.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public void play() {
        // Only a video record starts playing; a photo page, or a recycled page with no record,
        // ignores play.
        if (record != null && record.getMediaType() == 2) {
            videoView.start();
        }
    }

    public void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public void recycle() {
        videoView.stopPlayback();
        imageView.setImageBitmap(null);
        record = null;
    }
}
