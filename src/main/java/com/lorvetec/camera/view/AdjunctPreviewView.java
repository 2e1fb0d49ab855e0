/*
 * A single attachment page: an image scaled with FIT_CENTER, plus a centered status text. setData
 * displays a local file at once, or else starts a download and displays the result when it
 * arrives. Download outcomes are also forwarded to the optional listener set through
 * setActivityDownloadAdjunctListen, after this view's own handling.
 */
package com.lorvetec.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvira.dradavo.base.model.AdjunctFileInfo;

import java.io.File;

import main.com.mapzone_utils_camera.download.AttachmentDownloader;

/**
 * 附件预览页：本地有文件时直接显示图片，否则下载后再显示。
 */
public class AdjunctPreviewView extends FrameLayout {

    private ImageView imageView;
    private TextView messageView;
    private AdjunctFileInfo data;
    private AttachmentDownloader.AttachmentCallback downloadListener;

    public AdjunctPreviewView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        messageView = new TextView(context);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setActivityDownloadAdjunctListen(AttachmentDownloader.AttachmentCallback listener) {
        this.downloadListener = listener;
    }

    public AdjunctFileInfo getData() {
        return data;
    }

    public void setData(AdjunctFileInfo item) {
        this.data = item;
        String path = item.getPath();
        // The path must exist on disk. A null path or a missing file falls through to the
        // download.
        if (path != null && new File(path).exists()) {
            display(path);
            return;
        }
        messageView.setText("正在下载附件……");
        AttachmentDownloader.downloadAttachment(getContext(), item, new AttachmentDownloader.AttachmentCallback() {
            @Override
            public void onSuccess(AdjunctFileInfo fileInfo) {
                // This is a reference comparison. If setData was called with another item before
                // this download finished, the late result is not displayed, although the listener
                // still hears of it.
                if (fileInfo == data) {
                    display(fileInfo.getPath());
                }
                if (downloadListener != null) {
                    downloadListener.onSuccess(fileInfo);
                }
            }

            @Override
            public void onError(int error, String message, AdjunctFileInfo fileInfo) {
                // The error text is shown without the identity check used on success.
                messageView.setText(message);
                if (downloadListener != null) {
                    downloadListener.onError(error, message, fileInfo);
                }
            }
        });
    }

    /**
     * Decodes in two passes. The first pass reads only the dimensions. The sample size then
     * doubles until the longest side divided by it is no more than twice the longer screen side.
     * For an 8000px image on a 1080x2400 screen, the limit is 4800: sample 1 gives 8000, and
     * sample 2 gives 4000, so 2 is used.
     */
    private void display(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in. For an
        // unreadable file these are negative, so the loop stops at 1 and the second decode returns
        // null.
        BitmapFactory.decodeFile(path, options);
        int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSide * 2) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A null bitmap from the second decode, for a missing or undecodable file, leaves any
        // previously shown image in place.
        if (bitmap == null) {
            messageView.setText("无法显示该附件");
            return;
        }
        messageView.setText("");
        imageView.setImageBitmap(bitmap);
    }

    /**
     * 页面移出时释放图片；再次加入时由 setData 重新显示
     */
    public void disableDisplay() {
        // Drops the reference to the displayed bitmap. The message text is left as it is.
        imageView.setImageDrawable(null);
    }
}
