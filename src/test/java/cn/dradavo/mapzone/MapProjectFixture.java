package cn.dradavo.mapzone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes.DbFieldType;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import app.dataset.geometry.GeometryType;
import app.dataset.geometry.PolygonGeometry;
import app.dataset.sqlite.SqliteGeoSource;
import app.geo.projection.SpatialReference;
import app.map.geo.render.GeoMapView;
import app.map.geo.render.RenderBuffer;
import app.mapzone.document.MapDocumentManager;
import app.session.SessionCache;
import app.template.DictImporter;
import app.template.LayerDef;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.NewProject;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

/**
 * A project opened on the main screen, as a user has it after the start: layer XB (小班号 XBH, 地类 DL, 面积 MIAN_JI) with
 * three squares 001/011/2.5, 002/031/1.0 and 003/(empty)/0.5, and the check rule 地类不能为空 in the meta tables.
 */
public final class MapProjectFixture extends ExternalResource {

    public static ShadowApplication device;
    /** The project's map document. */
    public String mzmap;
    /** The coordinate system of the project and its layer (longitude and latitude). */
    public SpatialReference crs = SpatialReference.cgcs2000();

    /** The next test starts as in a new process: no project open, no session objects. */
    @Override
    protected void after() {
        DataManager.getInstance().close();
        DataManager.getInstance().setSizeCalculator(null);
        SessionCache.getInstance().clear();
        TestSettings.fresh(RuntimeEnvironment.getApplication());
    }

    /** Robolectric's legacy graphics keeps a text of what each bitmap shows, adding a drawn bitmap's text to the
     * target's; the map draws its buffers into each other frame after frame, so those texts would grow until the test
     * JVM runs out of memory. This thread keeps them empty while tests run. */
    private static Thread bufferTexts;

    private static synchronized void keepMapBufferTextsEmpty() {
        if (bufferTexts != null) {
            return;
        }
        bufferTexts = new Thread(() -> {
            while (true) {
                try {
                    MapzoneApplication app = MapzoneApplication.getInstance();
                    GeoMapView map = app == null ? null : app.getGeoMap();
                    for (Field field : map == null ? new Field[0] : GeoMapView.class.getDeclaredFields()) {
                        if (field.getType() == RenderBuffer.class) {
                            field.setAccessible(true);
                            RenderBuffer buffer = (RenderBuffer) field.get(map);
                            if (buffer != null && buffer.getBitmap() != null) {
                                Shadows.shadowOf(buffer.getBitmap()).setDescription("");
                            }
                        }
                    }
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // the map is being made or closed; look again
                }
            }
        }, "map buffer texts");
        bufferTexts.setDaemon(true);
        bufferTexts.start();
    }

    public MainActivity open() throws Exception {
        keepMapBufferTextsEmpty();
        Application app = RuntimeEnvironment.getApplication();
        device = Shadows.shadowOf(app);
        MainActivity main = NewProject.startMain().get();

        // the project, made as project and layer creation make it
        File dir = new File(MapSettings.getInstanceNoContext().getDataFolderPath(), "xb");
        dir.mkdirs();
        String zdb = new File(dir, "xb.zdb").getPath();
        SqliteGeoSource source = new SqliteGeoSource();
        source.importLayer(app, zdb);
        LayerDef xb = new LayerDef("XB", "小班", crs, GeometryType.GeometryTypeMultiPolygon);
        xb.getFields().add(field("XBH", "小班号", DbFieldType.DB_FIELDTYPE_STRING, 0));
        xb.getFields().add(field("DL", "地类", DbFieldType.DB_FIELDTYPE_STRING, 0));
        xb.getFields().add(field("MIAN_JI", "面积", DbFieldType.DB_FIELDTYPE_DOUBLE, 2));
        DictImporter.createLayer(source, xb);
        DictImporter.createBackupTable(source.getProvider());
        DataProvider db = source.getProvider();
        db.dropTable("CREATE TABLE FS_DATACHECK_ITEM(OBJECTID INTEGER, I_DATACHECTITEMID TEXT, C_DATACHECTITEMNAME TEXT, B_DATACHECKPARAMETER TEXT)");
        db.dropTable("INSERT INTO FS_DATACHECK_ITEM VALUES(7,'LogicRelationCheckItem','地类不能为空',"
                + "'{\"MetadataDataSource\":\"XB\",\"MetadataFields\":\"\",\"LogicCondition\":\"1=1\",\"LogicResult\":\"DL<>''''\"}')");
        mzmap = new File(dir, "xb.mzmap").getPath();
        MapDocumentManager.getInstance(app).buildAndSaveMap(source, mzmap, crs);
        source.close();
        ProjectSwitcher.sendOpenBroadcast(app, mzmap, false);
        NewProject.opened(zdb);

        String[][] values = {{"001", "011", "2.5"}, {"002", "031", "1.0"}, {"003", "", "0.5"}};
        for (int i = 0; i < values.length; i++) {
            double x = 116.39 + i * 0.01, y = 39.90;
            mzRing ring = new mzRing();
            ring.addPoint(x, y);
            ring.addPoint(x + 0.008, y);
            ring.addPoint(x + 0.008, y + 0.008);
            ring.addPoint(x, y + 0.008);
            mzPolygon polygon = new mzPolygon();
            polygon.addRing(ring);
            DataRow row = new DataRow("XB");
            row.setValueObject(new PolygonGeometry(crs, polygon));
            row.setValue("mzguid", UUID.randomUUID().toString());
            row.setValue("XBH", values[i][0]);
            row.setValue("DL", values[i][1]);
            row.setValue("MIAN_JI", values[i][2]);
            row.save();
        }
        return main;
    }

    private static FieldDefinition field(String name, String alias, DbFieldType type, int decimals) {
        FieldDefinition field = new FieldDefinition(name, alias, type);
        field.maxLength = 12;
        field.decimalDigits = decimals;
        return field;
    }

    /** The value of a field of the row with the given PK_UID, read back from the project. */
    public static String value(String pk, String field) {
        return DataManager.getInstance().findLayer("XB").queryWhere("*", "PK_UID='" + pk + "'").getRow(0).getString(field);
    }

    public static void settle() throws InterruptedException {
        NewProject.settle();
    }

    /** The next screen of this class that the program started, skipping others (the licence screen ...), once started. */
    public static Intent next(Class<?> screen) throws InterruptedException {
        return NewProject.started(screen);
    }

    /** Starts the screen that the program asked for. */
    public static <T extends Activity> T start(Class<T> screen) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, next(screen)).setup().get();
        settle();
        return activity;
    }

    /** A user's tap on a view (on its clickable parent for a label), after the pause that the app's click listeners
     * wait for between two taps. */
    public static void tap(View view) throws InterruptedException {
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        Thread.sleep(DelayConfig.defaultDelay);
        view.performClick();
        settle();
    }

    /** The view showing this text under root, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown under root, in order. */
    public static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.append(((TextView) root).getText()).append(';');
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Picks the item showing this text in the menu popup last shown. */
    public static void popupItem(String text) throws InterruptedException {
        tap(NewProject.find(device.getLatestPopupWindow().getContentView(), text));
    }
}
