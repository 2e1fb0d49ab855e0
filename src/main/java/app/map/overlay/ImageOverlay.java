/*
 * Loads an image file off the UI thread, rotates it by the orientation read from the file, and
 * draws it stretched over the screen rectangle of its geographic bounds. loadImage records the
 * path and image info, then a thread-pool task builds the bitmap and asks mapControl to redraw, so
 * setMapControl must be called first. Each draw projects the bounds to the screen. It skips
 * rectangles under 10 or over 5000 pixels on a side, and otherwise draws a scaled copy that is
 * recycled right after.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import main.java.com.mz_map_adjunct.util.Range;
import main.java.com.mz_map_adjunct.util.SampleSize;

import app.image.ImageUtils;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.render.overlay.SymbolStyles;

public class ImageOverlay extends SelectableList
{
    private Bitmap image;
    private String imagePath = "";
    private Bitmap blankBitmap;
    private ImageUtils.ImageInfo imageInfo;
    /**
     * Set before the bitmap exists, so drawing also waits for image to be non-null.
     */
    private boolean loaded = false;
    private Paint paint;
    private Range imageBounds = new Range();
    private final Paint borderPaint =new Paint();;
    private MapControl mapControl;

    public	 ImageOverlay(Context context) {
        super();
        new ArrayList<>();
        borderPaint.setColor(Color.GREEN);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4.0f);
        borderPaint.setAntiAlias(true);
        paint = new Paint();
        paint.setAntiAlias(false);
        new Matrix();
        int size = 2 * (int) (float) SymbolStyles.toRoundedPixels(5, 3.0f);
        blankBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(blankBitmap);
        new Matrix();
    }
    public static Bitmap loadBitmap(String path){
        // Decoding takes two passes: the first reads only the dimensions, SampleSize then picks a
        // subsampling factor for a 2000 by 2000 target, and the second decodes the pixels,
        // returning null if the file can't be decoded.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,option);
        option.inSampleSize = SampleSize.calculateSampleSize(option, 2000, 2000);
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        option.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path,option);
    }
    private Bitmap buildImage() {
        Bitmap result = loadBitmap(imagePath);
        if (result == null) {
            return null;
        }

        // The decoded bitmap is recycled after rotation; only the result of rotateBitmap is kept.
        Bitmap resultYaw = ImageUtils.rotateBitmap(result, imageInfo.getOrientation());
        //回收位图
        result.recycle();
        return resultYaw;

    }
    public void setCallback(Runnable callback) {
    }
    /**
     * The argument is a file path; a missing file returns early and leaves the earlier image and
     * state in place.
     */
    public void loadImage(final String imageInfo){
        //判断是否存在
        File file = new File(imageInfo);
        if (!file.exists()){
            return;
        }
        imagePath = imageInfo;
        loaded = true;
        this.imageInfo = ImageUtils.readImageInfo(imageInfo);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on a pool thread and writes image there; the redraw request lets the
                // next frame pick it up.
                image = buildImage();
                mapControl.scheduleDraw();
            }
        });
    }
    @Override
    public void draw(Canvas canvas, MapViewport viewport, Cancelable cancelable) {

        drawImage(canvas, viewport);
    }
    private void drawImage(Canvas canvas, MapViewport viewport) {
        if (!loaded || imageInfo == null || image == null) return; // nothing to do
        computeScreenBounds(viewport.clone(), imageInfo.getGeoBounds(), imageBounds);
        // For example, a rectangle 8 pixels wide or 6000 pixels tall is skipped.
        if (imageBounds.getWidth() < 10
                || imageBounds.getHeight() < 10
                || imageBounds.getWidth() > 5000
                || imageBounds.getHeight() > 5000) {
            return; // too small, or too big
        }
        Bitmap scaledImage = scaleBitmap(image, imageBounds.getWidth(), imageBounds.getHeight());
        // After normalize, getStart and getMin are used as the left and top screen edges of the
        // drawn bitmap.
        canvas.drawBitmap(scaledImage, (float) imageBounds.getStart(), (float) imageBounds.getMin(), paint);
        scaledImage.recycle();
    }
    public static Bitmap scaleBitmap(Bitmap origin, double newWidth, double newHeight) {
        float width = origin.getWidth();
        float height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Scale factors are target size over source size: a 1000 by 500 bitmap scaled to 250 by
        // 250 gets 0.25 and 0.5.
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        return Bitmap.createBitmap(origin, 0, 0, (int) width, (int) height, matrix, true);
    }
    /**
     * Bounds are read as WGS84 coordinates. The start/min corner and the end/max corner are
     * projected separately, and normalize runs once both are set because screen y grows downward,
     * so the larger latitude gives the smaller y.
     */
    private Range computeScreenBounds(MapViewport currentView, Range geoBounds, Range screenBounds) {
        PointGeometry measure = new PointGeometry(SpatialReference.wgs84(), geoBounds.getStart(), geoBounds.getMin());
        PointF screenPoint = currentView.pointToScreen(measure);
        screenBounds.setStart(screenPoint.x);
        screenBounds.setMin(screenPoint.y);
        measure.setXY(geoBounds.getEnd(), geoBounds.getMax());
        screenPoint = currentView.pointToScreen(measure);
        screenBounds.setEnd(screenPoint.x);
        screenBounds.setMax(screenPoint.y);
        screenBounds.normalize();
        return screenBounds;
    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    @Override
    public SpatialReference getExtent() {
        return null;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return false;
    }
}
