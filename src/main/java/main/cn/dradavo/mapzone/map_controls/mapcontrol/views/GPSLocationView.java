/*
 * Draws the device position on a map as an icon and a circle showing its accuracy. Fixes arrive
 * through locationCallback from the GpsManager given to setmMyLocationProvider, are shifted by the
 * GpsManager offset when one is active, and are kept in lastLocation and geoPoint. draw projects
 * geoPoint to pixels through the bound MapControl. The view listens to the shared CompassHelper
 * for heading changes, adds both listeners again on attach and removes them on detach. Icons are
 * scaled once at construction, and the one drawn is chosen from the GNSS colour setting on every
 * frame.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.mz_map_controlas.R;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.util.MapSettings;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gps.CompassHelper;
import app.gps.GpsManager;
import app.geometry.SensorSample;
import app.render.overlay.SymbolStyles;

public class GPSLocationView extends View implements CompassHelper.HeadingListener {
    private Bitmap directionArrow;//方向箭头
    private Paint greenStrokePaint;//绿色的精度范围
    private Paint yellowStrokePaint;//黄色的精度范围
    private Paint arrowPaint;//箭头画笔
    private PointF screenPoint;//中心点 屏幕点
    private int screenWidth;//屏幕宽度
    private int screenHeight;//屏幕高度
    private PointGeometry geoPoint;//中心点坐标,详见geometry
    /**
     * geoPoint is built in this reference with longitude as x and latitude as y.
     */
    private SpatialReference spatialReference = SpatialReference.wgs84();//坐标系
    private MapControl mapControl;//绑定的mapControl
    private Context context;
    private GpsManager myLocationProvider;
    private Location lastLocation;
    private Matrix matrix=null;
    /**
     * 各种颜色坐标原始图片
     */
    private Bitmap redIcon, yellowIcon, greenIcon;
    /**
     * 图片的像素
     */
    public static int x=28;

    public GPSLocationView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * myLocationProvider is still null here, so the registerLocationListener call at the end adds
     * nothing until setmMyLocationProvider supplies a provider.
     */
    public GPSLocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //初始化坐标矩阵
        matrix=new Matrix();
        // 创建并设置画笔
        float strokeWidth = SymbolStyles.toPixels(5, 0.3f);

        this.context = getContext();
        // 创建并设置画笔
        greenStrokePaint = new Paint();
        greenStrokePaint.setStyle(Paint.Style.STROKE); // 设置为空心圆
        greenStrokePaint.setStrokeWidth(strokeWidth); // 设置画笔宽度
        greenStrokePaint.setColor(Color.GREEN); // 设置画笔颜色

        yellowStrokePaint = new Paint();
        yellowStrokePaint.setStyle(Paint.Style.STROKE); // 设置为空心圆
        yellowStrokePaint.setStrokeWidth(strokeWidth); // 设置画笔宽度
        yellowStrokePaint.setColor(Color.YELLOW); // 设置画笔颜色

        arrowPaint = new Paint();
        arrowPaint.setAlpha(255);


        // Registered here and again in onAttachedToWindow; it is removed only in
        // onDetachedFromWindow.
        this.locationSource = CompassHelper.getInstance(this.context);

        locationSource.addListener(this);


        //加载图片
        loadIcons();

        //设置大小
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Full display size in pixels, which isOnScreen uses to skip points outside the display.
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        registerLocationListener();
    }

    /**
     * 注册位置监听
     */
    private void registerLocationListener() {
        if (myLocationProvider != null) {
            myLocationProvider.addListener(locationCallback);
        }
    }

    /**
     * 根据设置的颜色选择图标
     * @return
     */
    private Bitmap getIcon() {
        // Green is the default, so any stored colour other than red, yellow or green still draws
        // the green icon.
        Bitmap newIcon=greenIcon;
        int iconColor=MapSettings.getInstanceNoContext().getGnssIconColor();
        switch (iconColor) {
            case Color.RED:
                newIcon=redIcon;
                break;
            case Color.YELLOW:
                newIcon=yellowIcon;
                break;
            case Color.GREEN:
                newIcon=greenIcon;
                break;
        }

        return newIcon;
    }

    /**
     * Draws the decoded resource stretched into a size×size ARGB bitmap, so every icon is square
     * whatever the source shape; the decoded original is recycled and only the copy is returned.
     */
    private Bitmap scaleIcon(Context context,
                             int drawableId, int size) {
        // 首先解码图像
        Bitmap bitmap = BitmapFactory.decodeResource(
                context.getResources(),
                drawableId);

        // 创建一个新的Bitmap对象，用于绘制缩放后的图像
        Bitmap newBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // 获取Canvas对象
        Canvas canvas = new Canvas(newBitmap);

        // 使用drawBitmap方法将原始Bitmap绘制到新的Bitmap上，以实现缩放
        canvas.drawBitmap(bitmap, null,
                new Rect(0, 0, size, size), null);

        // 回收原始Bitmap以节省内存
        bitmap.recycle();

        return newBitmap;
    }

    /**
     * 加载坐标图标
     */
    private void loadIcons() {
        //将DIP转换为像素
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The dp value becomes pixels with truncation, e.g. 28 × 3.0 = 84 and 28 × 1.5 = 42.
        int pixels = (int) (x * dm.density);

        redIcon = scaleIcon(context, R.drawable.gps_location_red, pixels);
        yellowIcon = scaleIcon(context, R.drawable.gps_location_yellow, pixels);
        greenIcon = scaleIcon(context, R.drawable.gps_location_green, pixels);

        // All three icons share the same pixel size, so the half sizes computed from this one hold
        // for whichever icon getIcon picks later.
        directionArrow = greenIcon;

        iconHalfWidth = directionArrow.getWidth() / 2;
        iconHalfHeight = directionArrow.getHeight() / 2;
    }

    // 图标宽度和高度的一半
    private int iconHalfWidth;
    private int iconHalfHeight;

    /**
     * 地图坐标是否在此视图中
     *
     * @param location
     * @return
     */
    private boolean isOnScreen(PointF location) {
        // Edges count as on screen: x equal to screenWidth or y equal to 0 still draws.
        return !(location.x < 0 || location.y < 0 || location.x > screenWidth || location.y > screenHeight);

    }

    /**
     * 在地图上绘制，用的canvas先平移，绘制结束后记得恢复
     *
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn without a map, before the first fix, or when the point falls off
        // screen.
        if (mapControl == null) {
            return;
        }
        //未定位时不显示
        if (geoPoint == null) {
            return;
        }
        //坐标转换
        screenPoint = mapControl.geoToScreen(geoPoint);
        if (!isOnScreen(screenPoint)) {
            return;
        }

        // save and restore bracket the translation so it does not carry over to later drawing on
        // the same canvas.
        canvas.save();//保存画布

        // 绘制方向箭头
        canvas.translate(screenPoint.x - iconHalfWidth, screenPoint.y - iconHalfHeight);


        // 绘制精度范围

        Paint strokePaint = GpsManager.hasOffset() ? yellowStrokePaint : greenStrokePaint;

        // lastLocation is non-null here because geoPoint is only set after it; radius = accuracy /
        // resolution, e.g. 20 at resolution 0.5 gives a 40-pixel circle.
        canvas.drawCircle(iconHalfWidth, iconHalfHeight, (float) (lastLocation.getAccuracy() / mapControl.getGeoMap().getViewport().getResolution()), strokePaint);

        //修改矩阵之前要先重置
        directionArrow=getIcon();

        // Rotation comes from the stored setting, 0 degrees when unset, not from the orientation
        // field.
        float mTargetDirection = MapSettings.getInstanceNoContext().getFloatSetting("mTargetDirection", 0);
        matrix.reset();
        // The width is used for both pivot coordinates, which is the centre only because the icons
        // are square.
        matrix.postRotate(mTargetDirection, directionArrow.getWidth() / 2, directionArrow.getWidth() / 2);
        matrix.postTranslate(0, 0);

        canvas.drawBitmap(directionArrow, matrix, arrowPaint);

        canvas.restore();//恢复画布
    }

    public PointGeometry getGeoPoint() {
        return this.geoPoint;
    }

    private float orientation;

    private CompassHelper locationSource;

    /**
     * Only onLocationUpdate acts; the status, provider, satellite and NMEA callbacks do nothing.
     */
    LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @SuppressLint("MissingPermission")
        @Override
        public void onLocationUpdate(Location location) {

            updateLocation(new Location(location));
        }

        @Override
        public void onSatelliteUpdate(int satellitesSize, int usedSize) {

        }

        @Override
        public void onNmeaReceived(long time, String nmeaSentence) {

        }
    };

    /**
     * Public, so callers can feed fixes directly; null is ignored and leaves the last position in
     * place.
     */
    public void updateLocation(Location location) {


        if (location == null) {
            return;
        }
        // Copied so the offset shift below never changes the caller's Location.
        lastLocation = new Location(location);

        // Adds the offset in degrees, e.g. latitude 30.000 with offsetLat 0.002 becomes 30.002.
        if (GpsManager.hasOffset()) {
            lastLocation.setLatitude(location.getLatitude() + GpsManager.offsetLat);
            lastLocation.setLongitude(location.getLongitude() + GpsManager.offsetLng);
        }

        // Created on the first fix, then changed in place, so a point returned by getGeoPoint
        // follows later fixes.
        if (geoPoint == null) {
            geoPoint = new PointGeometry(spatialReference, lastLocation.getLongitude(), lastLocation.getLatitude());
        }

        geoPoint.setX(lastLocation.getLongitude());

        geoPoint.setY(lastLocation.getLatitude());

        invalidate();
    }

    @Override
    public void onHeadingChanged(float heading, SensorSample event) {

        // Changes under 3 degrees are dropped, e.g. 10 to 12 is ignored and 10 to 13.5 is stored
        // and redrawn; 359 to 1 differs by 358 and so redraws.
        if (Math.abs(heading - orientation) < 3) return;

        orientation = heading;

        invalidate();

    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;

        // mapControl must be non-null, because the back reference is set on it at once.
        mapControl.setLocationView(this);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adds again what onDetachedFromWindow removed, so a view re-attached after detaching gets
        // updates once more.
        locationSource.addListener(this);
        registerLocationListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The compass and the GPS manager are shared singletons; removed from both, they no longer
        // keep this view and its activity once it leaves the screen.
        locationSource.removeListener(this);
        if (myLocationProvider != null) {
            myLocationProvider.removeListener(locationCallback);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

    }

    public GpsManager getmMyLocationProvider() {
        return myLocationProvider;
    }

    public void setmMyLocationProvider(GpsManager mMyLocationProvider) {
        this.myLocationProvider = mMyLocationProvider;

        // The listener is added at once, so provider must be non-null; onAttachedToWindow adds the
        // same callback again later.
        myLocationProvider.addListener(locationCallback);

    }

    /**
     * 设置箭头图片
     *
     * @param directionArrow
     */
    public void setDirectionArrowBitmap(Bitmap directionArrow) {
        this.directionArrow = directionArrow;
    }

}
