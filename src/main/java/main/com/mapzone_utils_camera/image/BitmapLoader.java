/*
 * Static decoders turn a file descriptor or path into a reduced bitmap in two passes: a
 * bounds-only decode, a choice of inSampleSize, then the real decode, which may reuse a bitmap
 * offered by BitmapMemoryCache. decodeScaled stretches the result to a square, decodeSquare crops
 * a centered square and decodeCircularBitmap masks a circle onto a transparent square. Instances
 * hold the target width and height, which subclasses pass to these decoders from their own
 * processBitmap.
 */
package main.com.mapzone_utils_camera.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.io.FileDescriptor;

import main.com.mapzone_utils_camera.download.FileUtils;

public class BitmapLoader extends ImageCache {

    /**
     * Target size in pixels, read by subclasses when they call the static decoders; the
     * constructor sets it to a count-by-count square.
     */
    protected int width;
    protected int height;

    public BitmapLoader(Context data, int count) {
        super(data);
        setSquareSize(count);
    }

    /**
     * Subclasses must override this, since the base version throws when the loader's background
     * task calls it.
     */
    protected Bitmap processBitmap(Object data) {
        throw new AbstractMethodError();
    }

    /**
     * 根据指定的图片文件的描述来解码比例图片
     */
    public static Bitmap decodeScaled(FileDescriptor data, int width, int count, BitmapMemoryCache folder) {
        // Stays null when the decode fails or createBitmap throws, so callers must handle a null
        // result.
        Bitmap scaled = null;
        Bitmap bitmap = decodeSampled(data, width, count, folder);
        if (bitmap != null) {
            //重新缩放
            int scale = Math.max(count, width);
            //测量并设置缩放
            Matrix m = new Matrix();
            // The result is always a square of side max(width, count), whatever the source aspect;
            // a 300x200 decode with width and count both 100 is scaled by 100/300 and 100/200 to
            // 100x100.
            final float scaleF = scale * 1.0f;
            try {
                m.setScale(scaleF / bitmap.getWidth(), scaleF / bitmap.getHeight());
                scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //释放原bitmap
            bitmap.recycle();
        }

        return scaled;

    }


    /**
     * 设置图片显示的宽高
     */
    public void setSize(int width, int data) {

        this.width = width;
        this.height = data;
    }

    /**
     * 设置正方形的显示尺寸
     */
    public void setSquareSize(int data) {
        setSize(data, data);
    }


    /**
     * 根据指定的图片文件的描述和所需的大小来解码抽样位图。
     */
    public static Bitmap decodeSampled(FileDescriptor mFileDescriptor,
                                       int mReqWidth, int mReqHeight, BitmapMemoryCache data) {
        // 首先通过inJustDecodeBounds解码，用来检查尺寸
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Each option is set before the bounds pass and carries into the real decode, because only
        // inJustDecodeBounds and inSampleSize change between the two calls.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = true;

        // 测量
        BitmapFactory.decodeFileDescriptor(mFileDescriptor, null,
                options);
        // 决定一个好的压缩比
        options.inSampleSize = calculateInSampleSize(options, mReqWidth,
                mReqHeight);

        // 解码 bitmap
        options.inJustDecodeBounds = false;
        // Reuse needs inMutable and inBitmap, which only exist from Honeycomb onward.
        if (VersionUtils.hasHoneycomb()) {
            applyReusableBitmap(options, data);
        }
        // The same descriptor is read a second time, so it must still be open and readable here.
        return BitmapFactory.decodeFileDescriptor(mFileDescriptor, null,
                options);
    }

    /**
     * 解码图片并从中心裁剪为正方形
     */
    public static Bitmap decodeSquare(FileDescriptor data, int mReqWidth,
                                      int mReqHeight, BitmapMemoryCache folder) {

        Bitmap bitmap = null;
        // 首先通过inJustDecodeBounds解码，用来检查尺寸
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = true;

        // 测量
        BitmapFactory.decodeFileDescriptor(data, null,
                options);

        // Integer division picks the smaller whole ratio and never goes below 1; a 1000x800 image
        // with a 200x200 request gets min(5, 4) = 4. Both requested sizes must be nonzero or this
        // division throws.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / mReqWidth,
                options.outHeight / mReqHeight));

        // 解码 bitmap
        options.inJustDecodeBounds = false;

        if (VersionUtils.hasHoneycomb()) {
            applyReusableBitmap(options, folder);
        }

        bitmap = BitmapFactory.decodeFileDescriptor(data, null,
                options);

        if (bitmap != null) {
            //裁剪
            int size = Math.min(mReqHeight, mReqWidth);

            if (VersionUtils.hasHoneycomb()) {
                applyReusableBitmap(options, folder);
            }

            Bitmap bitmapNew = null;
            try {
                // A 250x200 decode with a 200 side gives offsets 25 and 0, so the crop starts at
                // (25, 0).
                int x = (bitmap.getWidth() - size) / 2;
                int y = (bitmap.getHeight() - size) / 2;

                // When the decode is smaller than the crop side in either direction, the uncropped
                // bitmap is returned as is.
                if (x < 0 || y < 0) {
                    return bitmap;
                }

                bitmapNew = Bitmap.createBitmap(bitmap, x, y, size,
                        size);
                // The source is recycled only after the crop has been copied out of it.
                bitmap.recycle();
                return bitmapNew;
            } catch (Exception e) {
                e.printStackTrace();
                if (bitmapNew != null) {
                    bitmap = bitmapNew;
                }
            }
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void applyReusableBitmap(BitmapFactory.Options data,
                                            BitmapMemoryCache folder) {
        // Marks the bitmap as mutable, which a reusable inBitmap requires; without a cache the
        // decode still allocates a new bitmap.
        data.inMutable = true;
        if (folder != null) {
            Bitmap inBitmap = folder.getReusableBitmap(data);
            if (inBitmap != null) {
                data.inBitmap = inBitmap;
            }
        }
    }

    /**
     * 决定一个传递的图像大小的能够设置比例比率取样的大小。
     */
    public static int calculateInSampleSize(BitmapFactory.Options data,
                                            int mReqWidth, int mReqHeight) {
        // 图像的原始高度和宽度
        final int height = data.outHeight;
        final int width = data.outWidth;
        // Images no larger than the request in both directions keep a sample size of 1, so they
        // decode at full size.
        int inSampleSize = 1;

        if (height > mReqHeight || width > mReqWidth) {

            // A 4000x1000 image with a 400x400 request gives a height ratio of round(2.5) = 3 and
            // a width ratio of 10, so the loop starts from 3.
            final int heightRatio = Math.round((float) height
                    / (float) mReqHeight);
            final int widthRatio = Math.round((float) width / (float) mReqWidth);

            // 取宽高比例中较小的一个
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // 采样后的像素数超过所需像素数的两倍时，继续增大采样率
            final float totalPixels = width * height;
            final float totalReqPixelsCap = mReqWidth * mReqHeight * 2;

            // Continuing the example, 4,000,000 / 9 is about 444,444, above the 320,000 cap, so
            // the size rises to 4, where 250,000 fits.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * 解码图片并裁剪为圆形
     */
    public static Bitmap decodeCircularBitmap(int size, String data) {
        // Every "//" is removed from the path before the file check and both decodes.
        String pathReal = data.replace("//", "");
        if (!FileUtils.fileExists(pathReal)) {
            return null;
        }

        Bitmap source = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = true;

        // 测量
        BitmapFactory.decodeFile(pathReal, options);

        // 计算比例
        options.inSampleSize = calculateInSampleSize(options, size, size);

        //解码
        options.inJustDecodeBounds = false;
        // A null result here means the file could not be decoded, and the method returns null.
        source = BitmapFactory.decodeFile(pathReal, options);

        if (source == null) {
            return null;
        }

        final int sourceSize = size;
        final Bitmap output = Bitmap.createBitmap(sourceSize, sourceSize,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // The output starts fully transparent, so pixels outside the oval stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawOval(rectF, paint);
        // SRC_IN keeps source pixels only where the white oval was drawn, which leaves a circular
        // image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Using rect as both source and destination copies the top-left size-by-size region of the
        // decoded bitmap without any scaling.
        canvas.drawBitmap(source, rect, rect, paint);
        source.recycle();
        return output;
    }

}
