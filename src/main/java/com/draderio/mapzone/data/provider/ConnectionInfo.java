/*
 * Describes one data source by id, file path and database type, and can build one from a config
 * row.
 */
package com.draderio.mapzone.data.provider;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes.DataSourceType;

/**
 * 数据源信息类
 */
public class ConnectionInfo {
    public String id;
    public String connectionString;
    public DataSourceType dbType;

    public ConnectionInfo(String id, String connectionString, DataSourceType dbType) {
        this.id = id;
        this.connectionString = connectionString;
        this.dbType = dbType;
    }

    public static ConnectionInfo fromConfig(DataRow row, String projRoot) {
        String cs = row.getString("s_connectionstr").toString();
        // The connection string must contain ';'. Example: "Data Source=%BIN%\data.db;Version=3"
        // with projRoot "/p/" yields "/p/data.db"; the text is lowercased before %bin% is
        // replaced, so projRoot keeps its own case.
        String pwd = cs.substring(0, cs.indexOf(";"));
        String afterEqual = pwd.substring(pwd.indexOf("=") + 1);
        String file = afterEqual.toLowerCase().replace("%bin%", projRoot).replace("\\", "");

        return new ConnectionInfo(
                row.getString("s_connectionid").toString(),
                file,
                DataSourceType.SQLite);
    }
}
