/*
 * Keeps one process-wide map of table configurations keyed by id, filled from a JSON array that is
 * read from an asset or passed in directly. Loads add to the map without clearing it, so a later
 * entry with the same id replaces an earlier one.
 */
package com.lorvetec.common.excel.config;

import android.content.Context;
import android.text.TextUtils;

import com.lorvetec.common.form2.AssetReader;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * 表格配置管理：从 assets 中的 JSON 数组读取全部表格配置，按标识查找
 */
public class TableConfigManager {

    /** 未指定路径时读取的配置文件 */
    public static final String DEFAULT_PATH = "table_config.json";

    private static TableConfigManager instance;

    private final Map<String, ExcelConfig> tables = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TableConfigManager getInstance() {
        if (instance == null) {
            instance = new TableConfigManager();
        }
        return instance;
    }

    private TableConfigManager() {
    }

    /**
     * 读取配置；文件不存在或格式错误时不加载
     */
    public void loadTables(Context context, String path) {
        String text = AssetReader.readAsset(context, TextUtils.isEmpty(path) ? DEFAULT_PATH : path);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            loadTables(new JSONArray(text));
        } catch (JSONException e) {
            // A parse error loads nothing from that text and leaves earlier entries untouched.
            e.printStackTrace();
        }
    }

    public void loadTables(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            ExcelConfig config = ExcelConfig.parse(array.optJSONObject(i));
            // Entries with an unknown type or an empty id are skipped.
            if (config != null && !TextUtils.isEmpty(config.getId())) {
                tables.put(config.getId(), config);
            }
        }
    }

    public ExcelConfig getTable(String id) {
        return id == null ? null : tables.get(id);
    }
}
