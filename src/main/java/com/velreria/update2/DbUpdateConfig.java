/*
 * Holds one database update's settings with its SQL statements and commands. Setters and adders
 * fill it, and the getters return the live collections, so callers can change them.
 */
package com.velreria.update2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库更新配置(mzdbupdate*.xml)：目标库、库类型、是否使用事务、要执行的 SQL 与命令
 */
public class DbUpdateConfig {
    String targetDb;
    int dbType;
    int useTransaction;
    /**
     * Keeps statements in the order added, duplicates included.
     */
    private List<String> sqlList = new ArrayList<>();
    /**
     * LinkedHashMap keeps commands in insertion order; putting an existing cmd again replaces its
     * src but keeps its first position.
     */
    private Map<String, String> cmdMap = new LinkedHashMap<>();

    public void setTargetDb(String targetDb) {
        this.targetDb = targetDb;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public void setUseTransaction(int useTransaction) {
        this.useTransaction = useTransaction;
    }

    public void addSql(String sql) {
        sqlList.add(sql);
    }

    public List<String> getSqlList() {
        return sqlList;
    }

    public void putCmd(String cmd, String src) {
        cmdMap.put(cmd, src);
    }

    public Map<String, String> getCmdMap() {
        return cmdMap;
    }
}
