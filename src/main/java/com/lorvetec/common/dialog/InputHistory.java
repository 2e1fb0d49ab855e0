/*
 * Keeps per-key input history as one text file per key, named key plus ".history" inside a storage
 * directory set through setStorageDir. Entries are stored newest first and capped at 50. Until a
 * directory is set, every operation does nothing and reports false or an empty list.
 */
package com.lorvetec.common.dialog;

import android.text.TextUtils;

import cn.dradavo.mapzone.helper2.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录入历史记录。
 */
public class InputHistory {
    private static InputHistory instance = new InputHistory();
    private int maxSize = 50;
    private String storageDir;
    private String separator = ",";

    public static InputHistory getInstance() {
        return instance;
    }

    private String historyFile(String slotKey) {
        if (TextUtils.isEmpty(storageDir)) {
            return "";
        }
        return storageDir + slotKey + ".history";
    }

    /**
     * Moves text to the front, removing any earlier copy, then drops the oldest entries past
     * maxSize: [b, a, c] plus a gives [a, b, c]. Returns false for empty text, for no directory or
     * for a failed write.
     */
    public boolean addEntry(String slotKey, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        List<String> lines = loadHistory(slotKey);
        if (lines.contains(text)) {
            lines.remove(text);
        }
        lines.add(0, text);
        while (lines.size() > maxSize) {
            lines.remove(lines.size() - 1);
        }
        String targetPath = historyFile(slotKey);
        if (TextUtils.isEmpty(targetPath)) {
            return false;
        }
        boolean result = false;
        try {
            FileUtils.writeLines(targetPath, lines);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setStorageDir(String historyFileDir) {
        this.storageDir = historyFileDir;
        if (TextUtils.isEmpty(storageDir)) {
            return;
        }
        try {
            File parent = new File(storageDir);
            if (!parent.exists()) {
                parent.mkdirs();
            }
            // The separator is appended so historyFile can join the directory and key by plain
            // concatenation: /data/hist becomes /data/hist/.
            if (!storageDir.endsWith("/") && !storageDir.endsWith("\\")) {
                storageDir = storageDir + File.separator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> loadHistory(String slotKey) {
        List<String> lines = new ArrayList<>();
        String targetPath = historyFile(slotKey);
        if (TextUtils.isEmpty(targetPath)) {
            return lines;
        }
        File historyFIle = new File(targetPath);
        if (historyFIle.exists()) {
            lines = FileUtils.readLines(historyFIle);
        }
        // Each line is trimmed, so stored entries compare without surrounding spaces.
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i).trim());
        }
        return lines;
    }

    public boolean clearHistory(String slotKey) {
        String targetPath = historyFile(slotKey);
        if (TextUtils.isEmpty(targetPath)) {
            return false;
        }
        File historyFile = new File(targetPath);
        // Returns false when no file exists as well as when deletion fails.
        return historyFile.exists() ? historyFile.delete() : false;
    }

    public String getSeparator() {
        return separator;
    }
}
