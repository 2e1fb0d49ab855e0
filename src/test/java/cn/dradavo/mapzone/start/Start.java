package cn.dradavo.mapzone.start;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.map.geo.render.GeoMapView;
import app.map.geo.render.RenderBuffer;
import cn.dradavo.mapzoneloginmodule.standin.CasLoginServer;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import standin.server.DataServiceStandIn;
import standin.server.DesktopPeerStandIn;
import standin.server.ObsStandIn;
import standin.server.TileServerStandIn;
import standin.server.UpdateServerStandIn;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program under Robolectric as Android would: the Application from the manifest, then the launcher
 * activity (or the activity class given as the first argument), following every screen it opens. Prints each
 * screen (class, title, texts shown, open dialog) and saves a PNG of the last one under target/. It plays the device
 * (what a device and its user grant) and starts the stand-ins of the outside servers on loopback, printing their
 * addresses.
 * <p>
 * Run through Maven in a new JVM (java.library.path must point at target/native), see README.
 */
public class Start {

    public static void main(String[] args) {
        // passed as a property: the test class runs in Robolectric's own class loader
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("start.activity", args[0]);
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("START FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's back camera: a 12-megapixel sensor with the picture and preview sizes that such a camera reports. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("picture-size-values", "4000x3000,3264x2448,2592x1944,1920x1080,1280x960");
            parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
            return parameters;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    @Config(qualifiers = "w400dp-h800dp", shadows = Start.BackCamera.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            // the device's graphics are ready before the app's threads draw: the native graphics looks up its buffer
            // and matrix classes on the first thread that uses them, and a map thread doing so aborts the JVM
            Bitmap ready = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            ready.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(64));
            ready.copyPixelsToBuffer(java.nio.IntBuffer.allocate(16));
            ready.copyPixelsToBuffer(java.nio.ShortBuffer.allocate(32));
            ready.copyPixelsFromBuffer(java.nio.ByteBuffer.allocate(64));
            new android.graphics.Matrix().setValues(new float[9]);
            // the user grants what the launch screen asks for, all-files access included
            ShadowApplication shadowApp = Shadows.shadowOf(app);
            shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                    AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

            // the device: mounted shared storage with free space, a back camera and its ANDROID_ID
            ShadowEnvironment.addExternalDir("sdcard");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
            new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c3f8a1d2b7e9046");
            // Android creates the bound location service and hands its binder to the screen that binds it
            ComponentName location = new ComponentName(app, "cn.dradavo.mapzone.service.LocationService");
            Service service = Robolectric.buildService(Class.forName(location.getClassName()).asSubclass(Service.class)).create().get();
            shadowApp.setComponentNameAndServiceForBindService(location, service.onBind(new Intent().setComponent(location)));
            // the outside servers, as their stand-ins on loopback, and where a user points the app at them
            DataServiceStandIn dataService = new DataServiceStandIn(DataServiceStandIn.PLATFORM_PORT);
            dataService.start();
            CasLoginServer signIn = new CasLoginServer();
            TileServerStandIn tiles = new TileServerStandIn();
            tiles.start();
            dataService.setSignIn(signIn.getServiceUrl());
            dataService.setTiles(tiles.getUrl());
            DesktopPeerStandIn peer = new DesktopPeerStandIn(new File("target/desktop-peer"));
            peer.start();
            UpdateServerStandIn update = new UpdateServerStandIn();
            ObsStandIn logStorage = new ObsStandIn(new File("target/log-storage"));
            System.out.println("data service (设置 → 服务地址; the platform's online layers as data-service.example, hosts file): " + dataService.getAddress());
            System.out.println("sign-in service (设置 → 服务地址): " + signIn.getHostAndPort());
            System.out.println("tile server (layer URL): " + tiles.getTemplate());
            System.out.println("desktop peer (QR codes): " + peer.peerCode("mztransformupload") + " and " + peer.peerCode("mztransformdownload"));
            System.out.println("update server (update.example, hosts file): port " + UpdateServerStandIn.PORT
                    + "; feedback and crash reports (log storage): target/log-storage");

            String first = System.getProperty("start.activity", "cn.dradavo.mapzone.activity.StartActivity");
            Intent intent = new Intent().setComponent(new ComponentName(app, first));
            Activity last = null;
            List<ActivityController<?>> open = new ArrayList<>();
            for (int screens = 0; intent != null && screens < 8; screens++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                open.add(controller);
                last = controller.get();
                settle();
                print(last);
                intent = shadowApp.getNextStartedActivity();
                while (intent != null && intent.getComponent() == null) {
                    System.out.println("(intent without a screen of this app: " + intent + ")");
                    intent = shadowApp.getNextStartedActivity();
                }
            }
            if (last != null) {
                save(last, new File("target/start.png"));
            }
        }

        /** Lets the main looper run its posted and delayed tasks while background work finishes. */
        private static void settle() throws InterruptedException {
            for (int i = 0; i < 20; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(50);
            }
        }

        private static void print(Activity activity) {
            System.out.println("=== SCREEN " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            System.out.println("title: " + activity.getTitle());
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("texts: " + texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                List<String> dialogTexts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
                System.out.println("dialog: " + dialogTexts);
            }
        }

        private static void collectTexts(View view, List<String> texts) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.toString().trim().length() > 0) {
                    texts.add(text.toString().trim());
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectTexts(group.getChildAt(i), texts);
                }
            }
        }

        private static void save(Activity activity, File file) throws Exception {
            screenshot(activity.getWindow().getDecorView(), file);
            System.out.println("saved " + file.getAbsolutePath() + " (" + activity.getClass().getName() + ")");
        }
    }

    /** For drive scripts (`call cn.dradavo.mapzone.start.Start#screenshot`): the topmost window of a screen still
     * open, map included, as target/screen.png. */
    @SuppressWarnings("unchecked")
    public static String screenshot() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        File file = new File("target/screen.png");
        for (int i = roots.size() - 1; i >= 0; i--) {
            Context context = roots.get(i) instanceof ViewGroup && ((ViewGroup) roots.get(i)).getChildCount() > 0
                    ? ((ViewGroup) roots.get(i)).getChildAt(0).getContext() : roots.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (roots.get(i).isShown() && !(context instanceof Activity && ((Activity) context).isFinishing())) {
                screenshot(roots.get(i), file);
                break;
            }
        }
        return "saved " + file.getAbsolutePath();
    }

    /**
     * Draws the window into a PNG. The map (a TextureView) draws on its surface, which Robolectric doesn't have: for
     * the picture, the map steps aside (drawn without a surface it leaves its place empty) and its parent's background
     * shows the frame that the map's draw thread puts on that surface (its render buffers, overlays, cross hair and
     * current tool), where the map sits.
     */
    static void screenshot(View decor, File file) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        // a drawable's animation (a check box's tick) that the window's renderer here doesn't run starts on the main
        // thread when the window is drawn in software: draw once and let it run its course, as a user's look comes later
        decor.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        List<MapControl> maps = new ArrayList<>();
        findMaps(decor, maps);
        List<Drawable> backgrounds = new ArrayList<>();
        for (MapControl map : maps) {
            View parent = (View) map.getParent();
            backgrounds.add(parent.getBackground());
            parent.setBackground(new MapFrame(map));
            map.setVisibility(View.INVISIBLE);
        }
        decor.draw(new Canvas(bitmap));
        for (int i = 0; i < maps.size(); i++) {
            maps.get(i).setVisibility(View.VISIBLE);
            ((View) maps.get(i).getParent()).setBackground(backgrounds.get(i));
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void findMaps(View view, List<MapControl> maps) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof MapControl && ((MapControl) view).getGeoMap() != null) {
            maps.add((MapControl) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findMaps(((ViewGroup) view).getChildAt(i), maps);
            }
        }
    }

    /** The frame of the map's draw thread (MapControl's refresh task), drawn where the map sits in its parent. */
    private static class MapFrame extends Drawable {
        private final MapControl map;

        MapFrame(MapControl map) {
            this.map = map;
        }

        @Override
        public void draw(Canvas canvas) {
            GeoMapView geoMap = map.getGeoMap();
            MapViewport viewport = geoMap.getViewport().clone();
            canvas.save();
            canvas.translate(map.getLeft(), map.getTop());
            canvas.clipRect(0, 0, map.getWidth(), map.getHeight());
            canvas.drawColor(Color.WHITE);
            drawBuffer(canvas, geoMap.getCompositeBuffer(), viewport);
            geoMap.drawImageOverlay(canvas, viewport);
            drawBuffer(canvas, geoMap.getCacheBuffer(), viewport);
            geoMap.drawOverlays(canvas, viewport);
            if (map.getCrossShow()) {
                geoMap.drawCrosshair(canvas);
            }
            if (map.getCurrentTool() != null) {
                map.getCurrentTool().drawAll(canvas, viewport);
            }
            canvas.restore();
        }

        /** A render buffer, moved and scaled from the view it was drawn at to the present one. */
        private static void drawBuffer(Canvas canvas, RenderBuffer buffer, MapViewport viewport) {
            synchronized (buffer.lock) {
                MapViewport drawn = buffer.getMapState();
                if (buffer.getBitmap() == null || drawn == null) {
                    return;
                }
                PointF offset = viewport.pointToScreen(drawn.screenToMap(0.0F, 0.0F));
                double scale = drawn.getResolution() / viewport.getResolution();
                Bitmap bitmap = buffer.getBitmap();
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) offset.x,
                        (int) offset.y, (int) (offset.x + bitmap.getWidth() * scale), (int) (offset.y + bitmap.getHeight() * scale)), null);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
