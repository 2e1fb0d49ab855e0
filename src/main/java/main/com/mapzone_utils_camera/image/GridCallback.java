/*
 * Loads grid thumbnails in the background for a path string or a MediaRecord. It returns null when
 * the file is missing. A path is decoded through an open file descriptor with the scaled or square
 * decoder picked by decodeMode, and a VideoRecord yields a center-cropped frame after its duration
 * is stored back on the record. A decoded image is then rotated by the angle its EXIF orientation
 * gives.
 */
package main.com.mapzone_utils_camera.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import main.com.mapzone_utils_camera.download.PhotoUtil;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.VideoRecord;

public class GridCallback extends BitmapLoader {

    /**
     * 使用的缩放方式
     */
    public int decodeMode = 1;

    public GridCallback(Context data, int count) {
        super(data, count);
    }

    @Override
    public Bitmap processBitmap(Object data) {

        Bitmap bitmap = null;

        //数据来源：1 地址， 2 bean类
        String title = data instanceof String ? String.valueOf(data) : ((data instanceof MediaRecord) ? ((MediaRecord) data).getTitle() : "");

        File mFile = new File(title);
        // 不存在文件直接返回，不绘制任何图片
        if (!mFile.exists()) {
            return null;
        }

        if (data instanceof String) {
            //解码文件
            bitmap = decodeFile(title);
        } else if (data instanceof VideoRecord) {
            bitmap = decodeVideoFrame((VideoRecord) data);
        }

        if (bitmap != null) {
            //获取旋转角度
            try {
                // EXIF is read from the same path even for video frames; an IOException is logged
                // and the unrotated bitmap is kept.
                int degree = getRotation(new ExifInterface(title));
                if (degree != 0) {
                    bitmap = PhotoUtil.rotateBitmap(bitmap, degree);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public BitmapMemoryCache getImageCache() {
        return super.getImageCache();
    }

    // 解码完成前不要关闭流，否则fd失效
    private Bitmap decodeFile(String data) {
        FileInputStream fis = null;
        FileDescriptor fd = null;
        try {
            fis = new FileInputStream(data);
            fd = fis.getFD();
        } catch (IOException e) {
            Log.e("ImageFetcher", "processBitmap - " + e);
        } catch (IllegalStateException e) {
            Log.e("ImageFetcher", "processBitmap - " + e);
        } finally {
            // On failure the stream is closed here only if it was opened; on success it must stay
            // open until the decode below has used the descriptor.
            if (fd == null && fis != null) {
                closeStream(fis);
            }
        }

        Bitmap bitmap = null;

        if (fd != null) {
            if (this.decodeMode == 1) {
                // width and height come from the size this loader was built with, and the memory
                // cache supplies reusable bitmaps.
                bitmap = BitmapLoader.decodeScaled(fd, width, height, getImageCache());
            } else if (this.decodeMode == 2) {
                bitmap = BitmapLoader.decodeSquare(fd, width, height, getImageCache());
            }

            // Closed only after decoding, since closing the stream invalidates fd.
            closeStream(fis);
        }

        return bitmap;
    }

    /**
     * 关闭输入流
     */
    private void closeStream(InputStream data) {
        try {
            data.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ImageFetcher", "关闭输入流失败：" + e.getMessage());
        }
    }

    /**
     * 解码视频帧
     */
    private Bitmap decodeVideoFrame(VideoRecord data) {
        try {
            String pathReal = data.getTitle();
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(pathReal);
            // The duration is written onto the record so that onPostExecute can show it; a missing
            // duration makes parseInt throw, and the catch rethrows it.
            data.setDuration(Integer.parseInt(media
                    .extractMetadata(media.METADATA_KEY_DURATION)));
            // getFrameAtTime with no argument lets the retriever choose the frame.
            Bitmap bitmap = cropToSquare(media.getFrameAtTime());
            media.release();
            return bitmap;
        } catch (Exception e) {
            // release() 可能抛出受检异常，这里原样抛出
            throw rethrowUnchecked(e);
        }
    }

    /**
     * 裁剪bitmap 一片指定的中心的正方形
     */
    private Bitmap cropToSquare(Bitmap data) {
        if (data == null) {
            return data;
        }

        // Same centered crop as decodeSquare but using this loader's own size; a 640x480 frame
        // cropped to 200 starts at (220, 140).
        final int size = Math.min(width, height);
        int widthNew = data.getWidth();
        int heightNew = data.getHeight();

        Bitmap bitmapNew = null;
        try {
            widthNew = (widthNew - size) / 2;
            heightNew = (heightNew - size) / 2;
            // A frame smaller than the crop side is returned uncropped.
            if (widthNew < 0 || heightNew < 0) {
                return data;
            }
            bitmapNew = Bitmap.createBitmap(data, widthNew, heightNew, size,
                    size);
            data.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null if createBitmap threw, because bitmapNew is still null then.
        return bitmapNew;
    }

    /**
     * 获取角度
     */
    private int getRotation(ExifInterface data) {
        // Only the three pure rotations map to an angle; flipped or transposed orientations, and a
        // missing tag, give 0.
        int rotation = 0;
        switch (data.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        return rotation;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable is erased at runtime, so a checked exception passes
        // through without wrapping; the RuntimeException return type lets callers write throw
        // before the call.
        throw (T) thrown;
    }
}
