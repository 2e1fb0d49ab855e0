/*
 * Process-wide singleton holding a list of data sources and a map from names to lists of objects.
 * The first getInstance call builds it and hands it to DataManager through setSizeCalculator as
 * its LongValueReader. Objects are appended under a name and read back as the first one stored,
 * and clear empties both collections.
 */
package app.session;

import app.gis.layer.DataSource;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.LongValueReader;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话状态管理
 */
public class SessionCache implements LongValueReader {
    private static SessionCache instance;
    private List<DataSource> layers;// 打开数据库连接
    /**
     * Static, so every caller shares it; each name maps to every object put under it, in insertion
     * order.
     */
    private static Map<String, List<Object>> objects = new HashMap<>();

    private SessionCache() {
        layers = new ArrayList<>();
        DataManager.getInstance().setSizeCalculator(this);
    }

    public static synchronized SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public void addLayer(DataSource layer) {
        layers.add(layer);
    }

    public List<DataSource> getLayers() {
        return layers;
    }

    // 按名称存放对象
    public synchronized void putObject(String name, Object obj) {
        //构造新的对象区域
        if (!objects.containsKey(name)) {
            objects.put(name, new ArrayList<Object>());
        }

        try {
            objects.get(name).add(obj);
        } catch (Exception ex) {
            throw new RuntimeException(this.getClass().getSimpleName() + ":putObject()," + ex.getMessage());
        }
    }

    /**
     * Returns only the first stored object: after putObject("a", x) and putObject("a", y) this
     * yields x. An unknown name (null list) or an empty list fails inside the try and surfaces as
     * a RuntimeException.
     */
    public synchronized Object getObject(String name) {
        // 取列表中的第一个对象
        List<Object> availList = objects.get(name);
        Object obj;
        try {
            obj = availList.get(0);
            return obj;
        } catch (Exception ex) {
            throw new RuntimeException(this.getClass().getSimpleName() + ":lockObject()," + ex.getMessage());
        }
    }

    public synchronized void setObject(String name, Object obj) {
        List<Object> availList = objects.get(name);
    }

    public synchronized void clear() {
        MzLog.logDebug("");
        objects.clear();
        layers.clear();
    }

    @Override
    public long parseLong(String key) {
        // A key with nothing stored reads as size 0 instead of throwing, as does an object that is
        // not a DataSource.
        Object object;
        try {
            object = getObject(key);
        } catch (RuntimeException ex) {
            return 0;
        }
        long size = object != null && object instanceof DataSource
                ? ((DataSource) object).getSize() : 0;
        return size;
    }
}
