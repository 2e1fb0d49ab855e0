/*
 * Holds a grid range (start, end, step) and a comma-separated list of level names, and saves and
 * restores them in a small text file. The file sits next to the database, with one name per query
 * key. Its first line is "start,end,step" and its second line is the names. load falls back to a
 * range of 4 to 60 step 2 when the file yields invalid values. isInvalid is the gate callers use
 * before building a grid.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import cn.dradavo.mapzone.helper2.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class JianchiSettings implements Serializable {
    private int start = 0;
    private int end = 0, step = 0;
    private String text;

    /**
     * Starts all zero with empty text, which is invalid.
     */
    public JianchiSettings() {
        this(0, 0, 0, "");
    }

    /**
     * Fills only the range. Text is left as is, so a result with empty text still reports invalid.
     */
    private void applyDefaults() {
        start = 4;
        end = 60;
        step = 2;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public int getStep() {
        return step;
    }

    public boolean isInvalid() {
        // Invalid when any range value is zero or negative, or there are no level names.
        return start <= 0 || end <= 0 || step <= 0 || TextUtils.isEmpty(text);
    }

    public JianchiSettings(int start, int end, int step, String name) {
        this.start = start;
        this.end = end;
        this.step = step;
        this.text = name;
        // Null names are stored as an empty string so getText never returns null.
        if (text == null) {
            this.text = "";
        }
    }

    /**
     * Non-numeric or missing values become 0 and make the settings invalid.
     */
    private static int parseIntOrZero(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JianchiSettings load(String topSql) {
        List<String> lines = FileUtils.readLines(configFile(topSql));
        JianchiSettings config = new JianchiSettings();
        // Needs both lines and at least three comma-separated numbers. Otherwise the empty default
        // object is kept and goes through the defaults check below.
        if (lines.size() >= 2) {
            String[] values = lines.get(0).split(",");
            if (values.length >= 3) {
                config = new JianchiSettings();
                config.setStart(parseIntOrZero(values[0]));
                config.setEnd(parseIntOrZero(values[1]));
                config.setStep(parseIntOrZero(values[2]));
                config.setText(lines.get(1));
            }
        }
        if (config.isInvalid()) {
            config.applyDefaults();
        }
        return config;
    }

    public String getText() {
        return text;
    }

    public int getEnd() {
        return end;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Writes e.g. "4,60,2\nA,B", the layout load reads back. The success flag from writeFile is
     * not used.
     */
    private void writeConfig(JianchiSettings config, String topSql) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(config.getStart()).append(",");
        buffer.append(config.getEnd()).append(",");
        buffer.append(config.getStep()).append("\n");
        buffer.append(config.getText());
        writeFile(buffer.toString(), configFile(topSql));
    }

    /**
     * Puts the file in the database's parent folder. An empty key gives "JC_config_setting.cfg",
     * and key "X" gives "JC_config_X.cfg".
     */
    private static File configFile(String topSql) {
        String dbPath = DataManager.getInstance().getDbPath();
        File folder = new File(dbPath);
        String name = "setting";
        if (!TextUtils.isEmpty(topSql)) {
            name = topSql;
        }
        return new File(folder.getParent(), "JC_config_" + name + ".cfg");
    }

    public void setText(String text) {
        this.text = text;
    }

    public void save(String topSql) {
        writeConfig(this, topSql);
    }

    private boolean writeFile(String content, File config) {
        if (config == null) {
            return false;
        }
        FileOutputStream os = null;
        try {
            // Opens without append, so each save replaces the whole file.
            os = new FileOutputStream(config, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // Writes the text as UTF-8. Returns false if the file cannot be opened or the write or
            // close fails, with the error logged.
            os.write(content.getBytes("UTF-8"));
            os.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
