/*
 * Shows photo records as map markers for the current view and lets a touch pick one of them. A
 * viewport change, render event or finished save leads to an asynchronous AdjunctManager query
 * built from the view bounds and the project id. Its result refills the static photoItems list,
 * and saved records are appended to it. draw projects each item to the screen and keeps that
 * point, and findItemAt and pickFeatures later test touches against it. An optional
 * PhotoWallCallback can supply icons and their size, draw the photos itself, or switch querying
 * off. setMapControl has to run before any save, query result or gesture arrives, because
 * refreshMap and the queries read mapControl.
 */
package app.map.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mz_map_controlas.R;
import com.calvira.dradavo.util.MapSettings;

import gesture.detector.DragEvent;
import gesture.listener.MapControlListener;
import gesture.listener.PhotoSelectListener;
import app.dialog.PhotoDialog;
import app.layer.render.HitResult;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.tile.PhotoWallCallback;
import app.map.geo.render.Cancelable;
import app.map.geo.render.RenderListener;

import com.adobe.xmp.XMPException;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import main.java.com.mz_map_adjunct.AdjunctListener;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import main.java.com.mz_map_adjunct.AdjunctRecord;
import main.java.com.mz_map_adjunct.util.MetaParser;
import main.java.com.mz_map_adjunct.watermark.LocationRecord;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoWallOverlay extends SelectableList implements MapControlListener, RenderListener {
    /**
     * Static, so every instance shares one list. It stays null until the first query result or
     * save, and the query callback clears and refills the same object rather than replacing it.
     */
    private static volatile ArrayList<PhotoItem> photoItems;
    /**
     * Scratch point that each PhotoItem.projectToScreen overwrites before it converts, so one
     * object serves every projection.
     */
    private static PointGeometry tempGeoPoint = new PointGeometry(SpatialReference.wgs84(), 0.0, 0.0);
    /**
     * Returned by pickFeatures only as a non-null sign that a photo was hit; it carries no data
     * row.
     */
    private static HitResult emptyFeature = new HitResult(null, "");
    /**
     * Set by a confirmed single tap and cleared at the start of refreshPhotos.
     */
    private static volatile boolean userTouched;
    public PhotoItem selectedItem;
    private MapControl mapControl;
    /**
     * lastX, lastY and lastRotation hold the viewport center and resolution last seen by
     * hasTransformChanged; all start at 0.
     */
    private double lastX;
    private double lastY;
    private double lastRotation;
    private Bitmap markerBitmap;
    private Bitmap directionBitmap;
    private Bitmap dotBitmap;
    /**
     * Half of the icon width; draw and drawSelectedPhoto subtract it from both x and y to center
     * the icon on the photo's screen point.
     */
    private int halfSize;
    private Context context;
    private float markerSize;
    private Paint blueFill;
    private Paint redFill;
    private SpatialReference projection = SpatialReference.wgs84();
    private PhotoSelectListener selectListener;
    private PhotoWallCallback photoWallCallback;
    /**
     * Code handed to the select listener after a touch pick, while query results are reported with
     * filterId (-1).
     */
    private int selectionCode = 101;
    private Display display;
    private int filterId = -1;
    /**
     * Touch tolerance in pixels, twice the marker size; at density 2 the marker is 28 px and the
     * radius 56 px.
     */
    private double hitRadius;
    /**
     * Registered in the constructor and in resumeWall, removed in pauseWall.
     */
    private AdjunctListener adjunctListener = new  AdjunctListener() {
        @Override
        public void onSaved(ArrayList<AdjunctRecord> adjunctRecords) {
            // Saved records are appended to the shared list without a fresh query. A save that
            // comes before the first query result creates the list.
            if (photoItems == null) {
                photoItems = new ArrayList<>();
            }
            for (AdjunctRecord item : adjunctRecords) {
                photoItems.add(new PhotoItem(item));
            }
            refreshMap();
        }

        @Override
        public void onFinished() {
            // Runs a fresh query for the current view through checkLayer, so a callback that turns
            // querying off also blocks this one.
            checkLayer(mapControl.getMapTransform());
        }
    };
    private AdjunctManager.QueryCallback queryCallback = new AdjunctManager.QueryCallback() {
        @Override
        public void onQueried(ArrayList<AdjunctRecord> result, Object param) {
            // The existing list object is kept and cleared, so the listener below gets the same
            // list each time.
            if (photoItems == null) {
                photoItems = new ArrayList<>();
            } else {
                photoItems.clear();
            }
            // A null result leaves the list empty, and the map is still redrawn.
            if (result != null) {
                for (AdjunctRecord item : result) {
                    photoItems.add(new PhotoItem(item));
                }
            }
            if (selectListener != null) {
                selectListener.onPhotosSelected(photoItems, filterId);
            }
            refreshMap();
            if (userTouched) {
            }
        }
    };

    /**
     * The context must provide a WindowManager, which getDisplayDensity uses. The save listener is
     * registered here, before setMapControl.
     */
    public PhotoWallOverlay(Context context) {
        this.context = context;
        // 14 density-independent pixels turned into real pixels; at density 3 this gives 42 px, so
        // icons are 84 px and the hit radius is 84 px.
        this.markerSize = 14f * getDisplayDensity(context);
        this.hitRadius = markerSize * 2;

        blueFill = new Paint();
        blueFill.setColor(Color.BLUE);
        blueFill.setStyle(Paint.Style.FILL);
        blueFill.setAntiAlias(true);

        redFill = new Paint();
        redFill.setColor(Color.RED);
        redFill.setStyle(Paint.Style.FILL);
        redFill.setAntiAlias(true);
        AdjunctManager.getInstance().addListener(adjunctListener);
        reloadBitmaps();
    }

    @Override
    public SpatialReference getSpatialReference() {
        return projection;
    }

    /**
     * Each icon getter asks the callback and falls back to the built-in drawable when there is no
     * callback or it returns 0.
     */
    private int getMapIconId() {
        int id = R.drawable.ic_photo_wall_map;
        if (photoWallCallback != null) {
            id = photoWallCallback.getMapIconRes();
            if (id == 0) {
                id = R.drawable.ic_photo_wall_map;
            }
        }
        return id;
    }

    private int getOrthoIconId() {
        int id = R.drawable.ic_photo_wall_map_zhengshe;
        if (photoWallCallback != null) {
            id = photoWallCallback.getOrthoIconRes();
            if (id == 0) {
                id = R.drawable.ic_photo_wall_map_zhengshe;
            }
        }
        return id;
    }

    private int getDirectionIconId() {
        int id = R.drawable.ic_photo_wall_fxj;
        if (photoWallCallback != null) {
            id = photoWallCallback.getDirectionIconRes();
            if (id == 0) {
                id = R.drawable.ic_photo_wall_fxj;
            }
        }
        return id;
    }

    /**
     * Icons are square at twice the marker size unless the callback gives a size. For example,
     * markerSize 42 gives 84 by 84 and halfSize 42, and a callback size of 60 by 40 gives halfSize
     * 30.
     */
    private void reloadBitmaps() {
        int size = (int) (markerSize * 2f);
        int width = size;
        int height = size;
        if (photoWallCallback != null) {
            Point targetSize = photoWallCallback.getIconSize();
            if (targetSize != null) {
                width = targetSize.x;
                height = targetSize.y;
            }
        }
        markerBitmap = loadScaledBitmap(getMapIconId(), width, height);
        directionBitmap = loadScaledBitmap(getDirectionIconId(), width, height);
        dotBitmap = loadScaledBitmap(getOrthoIconId(), width, height);
        halfSize = width / 2;
    }

    /**
     * Only asks the map to redraw; the drawing itself happens in draw.
     */
    private void refreshMap() {
        mapControl.scheduleDraw();
    }

    // Remembers the last viewport so an unchanged view does not trigger a new query
    private boolean hasTransformChanged(MapViewport viewport) {
        // Despite their names, these hold the viewport center and resolution. An exact match of
        // all three counts as unchanged; any difference stores the new values and reports a
        // change.
        double xMin = viewport.getCenterX();
        double yMin = viewport.getCenterY();
        double currentAngle = viewport.getResolution();
        if (lastX == xMin && lastY == yMin && lastRotation == currentAngle) {
            return false;
        } else {
            lastX = xMin;
            lastY = yMin;
            lastRotation = currentAngle;
            return true;
        }
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean matchesView() {
        return true;
    }

    @Override
    public void onRenderCancel() {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent event, MapControl mapControl) {
        return false;
    }

    /**
     * The only gesture handler with an effect; every handler returns false, so none of them
     * consumes the event.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapControl mapControl) {
        userTouched = true;
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMoveEnd(DragEvent detector, MapControl mapControl) {
        Log.e("PhotoOverlayLayer", "onMoveEnd: ");
        // The end of a drag is what triggers a new query as the map is panned.
        refreshPhotos();
        return false;
    }

    @Override
    public boolean onMoveBegin(DragEvent detector, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMove(DragEvent detector, MapControl mapControl) {
        return false;
    }

    /**
     * In ONLY mode the query always runs, because its filter depends on the selected feature and
     * not on the view. Otherwise it runs only when the center or resolution changed since the last
     * check.
     */
    public void refreshPhotos() {
        userTouched = false;
        MapSettings settings = MapSettings.getInstanceNoContext();
        String mode = settings.getStringOrDefault("PHOTOWALLTYPE", "");
        MapViewport viewport = mapControl.getMapTransform();
        if (mode.equalsIgnoreCase("ONLY")) {
            checkLayer(viewport);
        } else if (hasTransformChanged(viewport)) {
            checkLayer(viewport);
        }
    }

    public PhotoItem getSelectedItem() {
        return this.selectedItem;
    }

    // Called when the map takes the wall off; a wall taken off no longer follows saved photos
    public void pauseWall() {
        // Also tells the callback to pause, so both stop together; resumeWall reverses both steps.
        AdjunctManager.getInstance().removeListener(adjunctListener);
        if (photoWallCallback != null) {
            photoWallCallback.onPause();
        }
    }

    public void resumeWall() {
        AdjunctManager.getInstance().addListener(adjunctListener);
        if (photoWallCallback != null) {
            photoWallCallback.onResume();
        }
    }

    public void setSelectListener(PhotoSelectListener listener) {
        this.selectListener = listener;
    }

    public void setPhotoWallCallback(PhotoWallCallback callback) {
        this.photoWallCallback = callback;
        // Icons are rebuilt because the new callback can change their resources and size.
        reloadBitmaps();
    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;
        // Registers this overlay both for render start and end events and for map gestures.
        mapControl.setMapEventListener((RenderListener) this);
        mapControl.addGestureListener((MapControlListener) this);
    }

    /**
     * On API 17 and later the real metrics of the whole display are used; only the density is
     * returned, and the display is kept in a field as a side effect.
     */
    private float getDisplayDensity(Context context) {
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
        return displayMetrics.density;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }

    @Override
    public SpatialReference getExtent() {
        return projection;
    }

    // The callback may take over the query; otherwise the photos are loaded here
    private void checkLayer(MapViewport viewport) {
        // A callback that reports querying as disabled leaves the current list and markers as they
        // are.
        if (photoWallCallback != null && photoWallCallback.isQueryDisabled()) {
            return;
        }
        queryPhotos(viewport);
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The view bounds are reprojected in place to this layer's spatial reference, then limited to
     * type 1 records of the current project and queried asynchronously.
     */
    private void queryPhotos(MapViewport viewport) {
        long start = System.currentTimeMillis();
        Envelope bounds = viewport.getMapBounds();
        MapSettings settings = MapSettings.getInstanceNoContext();
        String projectId = settings.getProject();
        bounds = reprojectToMap(bounds);
        AdjunctQuery.AdjunctQueryBuilder builder = new AdjunctQuery.AdjunctQueryBuilder();
        builder.withBounds(bounds.getXMin(), bounds.getYMin(), bounds.getXMax(), bounds.getYMax());
        try {
            MapSettings mapSettings = MapSettings.getInstanceNoContext();
            // In ONLY mode the query is narrowed to photos whose main body GUID contains the
            // MZGUID of the first entry of findHitResults(0). With no such entry, an empty list is
            // reported with filterId and no query is made.
            if (mapSettings.getStringOrDefault("PHOTOWALLTYPE", "").equalsIgnoreCase("ONLY")) {
                MapControl mapControl = this.mapControl;
                List<HitResult> selected = mapControl.getGeoMap().findHitResults(0);
                if (selected.size() > 0) {
                    HitResult item = selected.get(0);
                    String mzguid = item.getDataRow().getString("MZGUID");
                    if (!TextUtils.isEmpty(mzguid)) {
                        builder.build().getWhereClause().append(" and MAIN_BODY_GUID like  '%" + escapeSql(mzguid) + "%'");
                    }
                } else {
                    ArrayList<PhotoItem> items = new ArrayList<>();
                    selectListener.onPhotosSelected(items, filterId);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.withType(1);
        builder.appendRaw("PROJECT_ID = '" + escapeSql(projectId) + "'");
        AdjunctQuery query = builder.build();
        AdjunctManager.getInstance().queryAdjunctsAsync(query, queryCallback, null);
        // The logged time covers building and sending the query only, not the asynchronous result.
        long end = System.currentTimeMillis();
        Log.e("querytime", (end - start) + "");
    }

    @Override
    public void onRenderEnd() {
        Log.e("PhotoOverlayLayer", "onSelectionChanged: ");
        MapSettings settings = MapSettings.getInstanceNoContext();
        // Any value other than ONLY, including the default here, means every photo in view is
        // queried through the move and render-start paths instead.
        String mode = settings.getStringOrDefault("PHOTOWALLTYPE", "ALL");
        if (mode.equalsIgnoreCase("ONLY")) {
            // In ONLY mode each finished render queries again, since the selected feature may have
            // changed; a redraw follows in every mode.
            checkLayer(mapControl.getMapTransform());
        }
        refreshMap();
    }

    @Override
    public void onRenderStart() {
        Log.e("PhotoOverlayLayer", "onTransformFinish: ");
        MapControl mapControl = this.mapControl;
        // Photos are only refreshed once the map holds at least one layer.
        if (mapControl.getGeoMap().getLayerList().size() > 0) {
            refreshPhotos();
        }
    }

    public void selectItem(PhotoItem item) {
        setSelectedItem(item);
    }

    public Bitmap loadScaledBitmap(int resId, int targetWidth, int targetHeight) {
        Resources resources = context.getResources();
        // Null options means default decoding, including the usual density scaling of drawable
        // resources.
        BitmapFactory.Options options = null;
        // The decoded original is recycled after scaling, so only the scaled copy is kept. An
        // original that already has the target size comes back as the scaled bitmap and is kept.
        Bitmap original = BitmapFactory.decodeResource(resources, resId, options);
        Bitmap scaled = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true);
        if (scaled != original && !original.isRecycled()) {
            original.recycle();
        }
        return scaled;
    }

    public void setSelectedItem(PhotoItem item) {
        selectedItem = item;
        refreshMap();
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport, Cancelable cancelable) {
        // An empty or not yet loaded list draws nothing, and then no screen points are set for hit
        // tests.
        if (photoItems == null || photoItems.size() <= 0) {
            return;
        }
        if (photoWallCallback != null) {
            // A callback that returns true has drawn the photos itself, and the built-in markers
            // are skipped.
            if (photoWallCallback.drawPhotos(canvas, viewport, photoItems, selectedItem)) {
                return;
            }
        }
        try {
            PhotoItem highlightItem = null;
            // Items are matched to the selection by MZGUID. Every other item gets the ortho icon
            // at its projected point, which also refreshes the screenPoint used by hit tests.
            for (PhotoItem item : photoItems) {
                if (this.selectedItem != null) {
                    if (!item.photoRecord.getMzguid().equals(this.selectedItem.photoRecord.getMzguid())) {
                        PointF screenPoint = item.projectToScreen(viewport);
                        canvas.drawBitmap(dotBitmap, screenPoint.x - halfSize, screenPoint.y - halfSize, blueFill);
                    } else {
                        // The matching item is drawn after the loop; if the selected item is not
                        // in the list, no direction marker appears.
                        highlightItem = item;
                    }
                } else {
                    PointF screenPoint = item.projectToScreen(viewport);
                    canvas.drawBitmap(dotBitmap, screenPoint.x - halfSize, screenPoint.y - halfSize, blueFill);
                }
            }
            // The selected photo is drawn last so it stays on top
            if (highlightItem != null) {
                PointF screenPoint = highlightItem.projectToScreen(viewport);
                drawSelectedPhoto(canvas, screenPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on the screen points stored by the last draw, checking only the first item for one.
     * The scan runs from last to first, so the marker drawn last, and therefore on top, wins.
     */
    public PhotoItem findItemAt(float touchX, float touchY) {
        if (photoItems == null || photoItems.size() <= 0) {
            return null;
        }
        if (photoItems.get(0).screenPoint == null) {
            return null;
        }
        for (int i = photoItems.size() - 1; i >= 0; i--) {
            PhotoItem result = photoItems.get(i);
            PointF screenPoint = result.screenPoint;
            double xDiff = Math.abs(screenPoint.x - touchX);
            double yDiff = Math.abs(screenPoint.y - touchY);
            // A square test with strict bounds. With a radius of 56 and a photo at (100,100), a
            // touch at (150,140) hits, while one at (156,100) misses.
            if (xDiff < hitRadius && yDiff < hitRadius) {
                PhotoItem foundItem = photoItems.get(i);
                setSelectedItem(foundItem);
                if (selectListener != null) {
                    // Unlike pickFeatures, this passes the whole list to the listener, not just
                    // the hit item.
                    selectListener.onPhotosSelected(photoItems, selectionCode);
                }
                return foundItem;
            }
        }
        return null;
    }

    /**
     * Collects every photo whose stored screen point lies inside a square around the touch, edges
     * included, then selects one.
     */
    public HitResult pickFeatures(PointF point) {
        if (photoItems != null && photoItems.size() > 0) {
            double left = point.x - hitRadius;
            double right = point.x + hitRadius;
            double top = point.y - hitRadius;
            double bottom = point.y + hitRadius;

            int itemCount = photoItems.size();
            List<PhotoItem> hitItems = new ArrayList<>();
            for (int i = itemCount - 1; i >= 0; i--) {
                PhotoItem item = photoItems.get(i);
                double itemX = item.screenPoint.x;
                double itemY = item.screenPoint.y;
                if (itemX >= left && itemX <= right && itemY >= top && itemY <= bottom) {
                    hitItems.add(photoItems.get(i));
                }
            }
            if (hitItems.size() == 0) {
                return null;
            }
            if (hitItems.size() == 1) {
                setSelectedItem(hitItems.get(0));
                if (selectListener != null) {
                    selectListener.onPhotosSelected(hitItems, selectionCode);
                }
            } else {
                // Several photos under the touch: pick the one nearest to it
                double minDistance = Double.MAX_VALUE;
                PhotoItem nearestItem = null;
                for (PhotoItem item : hitItems) {
                    PointF screenPoint = item.screenPoint;
                    float xDiff = Math.abs(screenPoint.x - point.x);
                    float yDiff = Math.abs(screenPoint.y - point.y);
                    double distance = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearestItem = item;
                    }
                }
                setSelectedItem(nearestItem);
                if (selectListener != null) {
                    // The listener receives a one-item list holding only the nearest photo.
                    hitItems.clear();
                    hitItems.add(nearestItem);
                    selectListener.onPhotosSelected(hitItems, selectionCode);
                }
            }
            // No hit returns null; any hit returns the shared empty result after the selection is
            // set.
            return emptyFeature;
        }
        return null;
    }

    // Draws the direction marker rotated by the photo's yaw angle
    private void drawSelectedPhoto(Canvas canvas, PointF screenPoint) throws JSONException, IOException {
        try {
            if (this.selectedItem != null) {
                // The angle is taken as degrees, clockwise on Android's canvas.
                float angle = this.selectedItem.readYawAngleCached(this.context);
                Matrix transformMatrix = new Matrix();

                // Rotation comes first, about the bitmap's own center, and the translation after
                // it, so the marker turns in place; done the other way round, the pivot would be
                // in canvas space and the icon would swing away.
                transformMatrix.postRotate(angle, directionBitmap.getWidth() / 2f, directionBitmap.getHeight() / 2f);

                transformMatrix.postTranslate(screenPoint.x - halfSize, screenPoint.y - halfSize);

                canvas.drawBitmap(directionBitmap, transformMatrix, blueFill);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Converts the envelope corners in place into this layer's spatial reference
    private Envelope reprojectToMap(Envelope envelope) {
        SpatialReference srcRef = envelope.getSpatialReference();
        SpatialReference targetRef = projection;
        // When the spatial reference codes match, the envelope is returned untouched.
        if (srcRef.getCode() == targetRef.getCode()) {
            return envelope;
        } else {
            GeometryReprojector reprojectTransform = SpatialReference.getTransform(srcRef, projection);
            double[] tempPoint = new double[2];
            // Only the minimum and maximum corners are transformed, and the argument itself is
            // changed and returned.
            tempPoint[0] = envelope.getXMin();
            tempPoint[1] = envelope.getYMin();
            reprojectTransform.transformCoordinates(tempPoint);
            envelope.setXMin(tempPoint[0]);
            envelope.setYMin(tempPoint[1]);

            tempPoint[0] = envelope.getXMax();
            tempPoint[1] = envelope.getYMax();
            reprojectTransform.transformCoordinates(tempPoint);
            envelope.setXMax(tempPoint[0]);
            envelope.setYMax(tempPoint[1]);

            envelope.setSpatialReference(targetRef);
            return envelope;
        }
    }

    /**
     * Builds the folder from three cases. A project id stored in preferences gives
     * projectDir/id/recordPath, no current project gives the attachment directory plus a fixed
     * subfolder without the record path, and otherwise the result is projectDir, a fixed folder
     * name, then recordPath.
     */
    public static String getPhotoFilePath(AdjunctRecord record, Context context) {
        MapSettings settings = MapSettings.getInstanceNoContext();
        String projectId = getStoredProjectId(context);
        if (!TextUtils.isEmpty(projectId)) {
            return settings.getProjectDir() + File.separator + projectId + File.separator + record.getPath();
        } else if (TextUtils.isEmpty(settings.getProject())) {
            return settings.getAttachmentDir() + "/照片/";
        } else {
            return settings.getProjectDir() + File.separator + "附件" + File.separator + record.getPath();
        }
    }

    /**
     * Returns an empty string when the preference is absent, which sends getPhotoFilePath on to
     * its other cases.
     */
    private static String getStoredProjectId(Context context) {
        String projectId = "";
        SharedPreferences sharedPreferences = context.getSharedPreferences("MAPZONE_3_SETTING", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            projectId = sharedPreferences.getString(PhotoDialog.photoPathKey, "");
        }
        return projectId;
    }

    /**
     * Pairs a record with its parsed longitude and latitude, the screen point of the last
     * projection and a lazily read yaw angle.
     */
    public static class PhotoItem {
        public AdjunctRecord photoRecord;
        public double[] geoCoords;
        public PointF screenPoint;
        private float cachedYaw = -1f;

        public PhotoItem(AdjunctRecord adjunctRecord) {
            // A null record yields coordinates (0, 0) and a null photoRecord.
            if (adjunctRecord == null) {
                geoCoords = new double[]{0, 0};
            } else {
                adjunctRecord.getPkUid();
                // Text that is empty or cannot be parsed becomes 0, and parse failures are logged.
                double longitude = parseCoordinate(adjunctRecord.getLon());
                double latitude = parseCoordinate(adjunctRecord.getLat());
                geoCoords = new double[]{longitude, latitude};
                photoRecord = adjunctRecord;
            }
        }

        // Looks for the yaw in the record info, then in the data appended to the file, then in the image metadata
        private int readYawAngle(Context context) throws JSONException, IOException, XMPException {
            // The file path is the folder from getPhotoFilePath, a slash and the record name.
            String photoDir = getPhotoFilePath(photoRecord, context);
            String path = photoDir + "/" + photoRecord.getName();
            String info = photoRecord.getInfo();
            String yawAngle = "";
            if (!TextUtils.isEmpty(info)) {
                JSONObject jsonObject = new JSONObject(info);
                // In the record's JSON info the first key is preferred over YawDegree, and both
                // values are reduced to digits, dots and minus signs.
                if (jsonObject.has("方位角")) {
                    Object fwj = jsonObject.get("方位角");
                    yawAngle = extractDigits(fwj.toString());
                } else if (jsonObject.has("YawDegree")) {
                    Object yawDegree = jsonObject.get("YawDegree");
                    yawAngle = extractDigits(yawDegree.toString());
                }
            }
            if (TextUtils.isEmpty(yawAngle)) {
                if (!TextUtils.isEmpty(path)) {
                    byte[] exif = WatermarkPainter.readTrailingBytes(path);
                    // The data appended to the file is parsed only when at least 54 bytes come
                    // back.
                    if (exif != null && exif.length >= 54) {
                        LocationRecord record = LocationRecord.fromBytes(exif);
                        HashMap<String, String> map = WatermarkPainter.parseJsonToMap(record.getPayload());
                        // The first of the two keys met in HashMap iteration order is used, so
                        // which one wins is not fixed the way it is for the JSON info.
                        for (String key : map.keySet()) {
                            if (!key.equals("方位角")) {
                                if (key.equals("YawDegree")) {
                                    yawAngle = map.get(key);
                                    break;
                                }
                            } else {
                                yawAngle = map.get(key);
                                break;
                            }
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(yawAngle)) {
                // The last fallback is the yaw from the image's metadata telemetry, turned into
                // text.
                MetaParser.Telemetry imageInfo = MetaParser.readTelemetry(path);
                if (imageInfo != null) {
                    yawAngle = imageInfo.getYaw() + "";
                }
            }
            String numStr = yawAngle;
            int angle = 0;
            if (!TextUtils.isEmpty(numStr)) {
                // Only the first run of digits, with its sign, is used. For example, "-123.5" gives
                // -123, because extractDigits keeps the dot and the match stops there.
                Matcher matcher = Pattern.compile("-?\\d+").matcher(numStr);
                matcher.find();
                angle = Integer.parseInt(matcher.group());
            }
            return angle;
        }

        /**
         * Stores the projected point in screenPoint as well as returning it; hit tests rely on
         * that stored value.
         */
        public PointF projectToScreen(MapViewport viewport) {
            PhotoWallOverlay.tempGeoPoint.setXY(geoCoords[0], geoCoords[1]);
            screenPoint = viewport.pointToScreen(tempGeoPoint);
            return screenPoint;
        }

        /**
         * Returns 0 both for empty text and for text that fails to parse.
         */
        public double parseCoordinate(String coordText) {
            if (TextUtils.isEmpty(coordText)) {
                return 0;
            }
            double result = 0;
            try {
                result = Double.parseDouble(coordText);
            } catch (Exception e) {
                MapControl.logException(e);
            }
            return result;
        }

        public float readYawAngleCached(Context context) throws JSONException, IOException, XMPException {
            // -1 marks "not read yet", so a read value of -1 is read again on the next call. A
            // result of 0 is cached like any other.
            if (this.cachedYaw == -1f) {
                // The integer from readYawAngle is stored as a float, so for example 45 becomes
                // 45.0.
                this.cachedYaw = this.readYawAngle(context);
            }
            return this.cachedYaw;
        }

        /**
         * Keeps digits, dots and minus signs only. For example, "东 -45.5°" becomes "-45.5".
         */
        private String extractDigits(String text) {
            String digits = "";
            for (char ch : text.toCharArray()) {
                String charStr = String.valueOf(ch);
                // Signs and dots are kept wherever they occur, so "12-3" stays "12-3", and the
                // later pattern match reads only 12.
                if ("-0123456789.".indexOf(charStr) != -1) {
                    digits += ch;
                }
            }
            return digits;
        }
    }
}
