/*
 * A singleton facade that forwards every call to the ItemListView singleton. Checking for a backup
 * dictionary, repairing, and reading errors and traces therefore all share that one object's
 * state. The class keeps no state of its own.
 */
package com.draderio.layer.config;

import com.draderio.layer.config.dict.ItemListView;

import java.util.ArrayList;

/**
 * 字典整理入口：检查工程目录下的备份字典表，并整理数据库的注册表和备份字典(由 dict.ItemListView 完成)
 */
public class DictionaryRepairer {
    /**
     * Created eagerly when the class loads and never replaced.
     */
    private static final DictionaryRepairer instance = new DictionaryRepairer();

    public static DictionaryRepairer getInstance() {
        return instance;
    }

    public static String getLastError() {
        return ItemListView.getLastError();
    }

    /**
     * Returns the same value as getLastError; both read ItemListView's last error.
     */
    public static String getErrorMessage() {
        return ItemListView.getLastError();
    }

    public boolean isBackupDictAbsent(String dir) {
        return ItemListView.getInstance().isBackupDictAbsent(dir);
    }

    public int repairDictionary(String path) {
        return ItemListView.getInstance().repairDictionary(path);
    }

    public ArrayList<StackTraceElement[]> getErrorTraces() {
        return ItemListView.getInstance().getErrorTraces();
    }
}
